/*
 * Registers the mapping-relation save validator for the save operation, bound to the entity being
 * saved.
 */
package kd.macc.iba.syncdata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 映射关系管理 保存操作插件
 *
 */
public class IndexMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        String entityKey = this.billEntityType.getName();
        IndexMappingSaveValidator validator = new IndexMappingSaveValidator();
        validator.setEntityKey(entityKey);
        args.addValidator(validator);
    }
}
