/*
 * Save operation of an analysis measure: adds IBAMeasureSaveValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBAMeasureSaveValidator;

/**
 * 度量保存操作插件
 */
public class IBAMeasureSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAMeasureSaveValidator validator = new IBAMeasureSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
