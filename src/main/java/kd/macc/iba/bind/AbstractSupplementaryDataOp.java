/*
 * Base for supplementary data operations that holds the analysis model's lock for the length of
 * the operation. The lock is taken before the transaction runs and released after it, or when it
 * rolls back, all on the same model object.
 */
package kd.macc.iba.bind;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;

/**
 * 对账补录数据操作插件基类，负责模型的加锁与解锁
 *
 */
public class AbstractSupplementaryDataOp extends AbstractOperationServicePlugIn {
    /**
     * Resolved once per plugin instance from the bill's form id and then reused, so the lock call,
     * the unlock call and subclass work all share one model.
     */
    private DataSyncModel syncModel;

    protected DataSyncModel getDataSyncModel() {
        if (syncModel == null) {
            String entityTypeName = billEntityType.getName();
            Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(entityTypeName);
            syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
        }
        return syncModel;
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DataSyncModel syncModel = getDataSyncModel();
        //添加锁处理
        syncModel.tryLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DataSyncModel syncModel = getDataSyncModel();
        //释放锁
        syncModel.unLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        //回滚时释放锁
        getDataSyncModel().unLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
    }

}
