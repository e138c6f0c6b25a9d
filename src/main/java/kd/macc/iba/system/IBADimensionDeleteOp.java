/*
 * Delete operation of an analysis dimension: adds IBADimensionDeleteValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBADimensionDeleteValidator;

/**
 * 维度删除操作插件
 */
public class IBADimensionDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBADimensionDeleteValidator validator = new IBADimensionDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
