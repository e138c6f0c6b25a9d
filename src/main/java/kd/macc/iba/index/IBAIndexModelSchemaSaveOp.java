/*
 * Adds an IBAIndexModelSchemaSaveValidator, keyed by the operated entity's name, to the index
 * model schema save operation so it checks each entity being saved.
 */
package kd.macc.iba.index;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 指标模式保存插件
 */
public class IBAIndexModelSchemaSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 操作之前增加 校验器，承载业务校验规则
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAIndexModelSchemaSaveValidator validator = new IBAIndexModelSchemaSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
