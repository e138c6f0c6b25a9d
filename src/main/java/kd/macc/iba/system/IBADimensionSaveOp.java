/*
 * Save operation of an analysis dimension: adds IBADimensionSaveValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBADimensionSaveValidator;

/**
 * 维度保存操作插件
 */
public class IBADimensionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBADimensionSaveValidator validator = new IBADimensionSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
