/*
 * Save operation of a data sync schema: adds IBASyncDataSchemaSaveValidator,
 * keyed by the operated entity's name.
 */
package kd.macc.iba.system;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.macc.iba.system.validate.IBASyncDataSchemaSaveValidator;

/**
 * 数据同步方案保存操作插件
 */
public class IBASyncDataSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBASyncDataSchemaSaveValidator validator = new IBASyncDataSchemaSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
