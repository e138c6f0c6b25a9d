/*
 * Builds an IBAIndexDeleteValidator and tells it which entity is being operated on. Then it adds
 * the validator to the delete operation.
 */
package kd.macc.iba.index;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除指标操作的插件类
 */
public class IBAIndexDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * onAddValidators
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAIndexDeleteValidator validator = new IBAIndexDeleteValidator();
        // The validator looks up references by this key, so it must be the operated entity's name.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
