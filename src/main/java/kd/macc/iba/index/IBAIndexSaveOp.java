/*
 * Registers IBAIndexSaveValidator and wraps the save of each index in a precision substitution.
 * Before the transaction a null precision becomes FAFIndexConstants.EMPTY_PRECISION, and after it
 * that constant is turned back into null on the same data entities.
 */
package kd.macc.iba.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.iba.faf.fas.FAFIndexConstants;

/**
 * 指标插件类
 */
public class IBAIndexSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 操作之前添加验证器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAIndexSaveValidator validator = new IBAIndexSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    /**
     * 保存之前处理精度
     *
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            // Applies to every entity in the operation, not only the first, and leaves non-null
            // precisions as they are.
            if (precision == null) {
                dataEntity.set("precision", FAFIndexConstants.EMPTY_PRECISION);
            }
        }
    }

    /**
     * 保存之后还原空精度
     *
     * @param e AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            // Matches by value, so an entity whose precision already equalled EMPTY_PRECISION
            // before saving is also set to null here.
            if (FAFIndexConstants.EMPTY_PRECISION.equals(precision)) {
                dataEntity.set("precision", null);
            }
        }
    }
}
