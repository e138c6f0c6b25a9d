/*
 * Delete operation of an analysis measure: adds IBAMeasureDeleteValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBAMeasureDeleteValidator;

/**
 * 度量删除操作插件
 */
public class IBAMeasureDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAMeasureDeleteValidator validator = new IBAMeasureDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
