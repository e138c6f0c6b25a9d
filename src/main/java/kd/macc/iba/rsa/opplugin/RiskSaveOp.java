/*
 * Attaches RiskSaveValidator to the save operation of a risk analysis, so its residue row is
 * checked before it is saved.
 */
package kd.macc.iba.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.rsa.validate.RiskSaveValidator;

public class RiskSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new RiskSaveValidator());
	}
}
