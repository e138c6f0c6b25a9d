/*
 * Hooks the role indicator library save so that it runs RoleIndexLibSaveValidator on every saved
 * record.
 */
package kd.macc.iba.analysis.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class RoleIndexLibSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RoleIndexLibSaveValidator());
    }
}
