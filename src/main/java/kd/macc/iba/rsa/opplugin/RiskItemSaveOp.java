/*
 * Attaches RiskItemSaveValidator to the save operation, so every risk item has its dimensions,
 * trigger-condition rows and value ranges checked before it is saved.
 */
package kd.macc.iba.rsa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.rsa.validate.RiskItemSaveValidator;

public class RiskItemSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new RiskItemSaveValidator());
	}
}
