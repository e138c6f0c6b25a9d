/*
 * Saves dimension member permission schemes. It registers the shared validator in its default save
 * mode. When the save transaction begins, it runs the same conflict query for every entity again.
 * If another enabled scheme in the same system shares a permission subject, it cancels the whole
 * operation and marks the result failed with a conflict message.
 */
package kd.macc.iba.bservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 维度成员权限保存
 */
public class DimensionMemberPermSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();

        DimensionMemberPermSaveValidator validator = new DimensionMemberPermSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 查询相同的数据，即：权限主体相同且状态启用的数据
        DynamicObject[] entities = e.getDataEntities();
        // One conflicting entity is enough to cancel everything; later entities only set the same
        // flag and message again.
        for (DynamicObject dynamicObject : entities) {
            List<String> exist = DimensionMemberPermSaveValidator.exist(dynamicObject);
            if (!exist.isEmpty()) {
                e.setCancelOperation(true);
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(ResManager.loadKDString("不允许保存，本方案与其他方案存在冲突。","DimensionMemberPermSaveOp_0","macc-faf-opplugin"));
            }
        }
    }
}
