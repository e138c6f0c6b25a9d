/*
 * Saves an analysis model, one at a time. Before the transaction it builds a DataSyncModel from
 * the single entity, keeps it in syncModel and takes the LOCK_SAVE_MODEL lock. At the end of the
 * transaction it loads the model again by id and rejects duplicate dimension or measure numbers.
 * After the transaction the same syncModel saves the table changes and then either passes itself
 * to a background task or releases the lock; a rollback releases the lock. The validator registered
 * here adds its own checks to the operation.
 */
package kd.macc.iba.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;

/**
 * 分析模型保存操作插件
 **/
public class IBAAnalysisModelSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Set by beforeExecuteOperationTransaction and read by afterExecuteOperationTransaction or
     * rollbackOperation, so these hooks depend on this one field; it stays null until the before
     * hook succeeds for exactly one entity.
     */
    private DataSyncModel syncModel;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IBAAnalysisModelSaveValidator());
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            try {
                // 维度分录和度量分录
                checkEntryDuplication(dataEntity);
            } catch (Exception exception) {
                // Any failure is thrown again as a new KDBizException that carries only the
                // message text, including the duplicate-number exception from checkEntry.
                throw new KDBizException(exception.getMessage());
            }
        }

    }

    /**
     * 检查分析维度分录(维度\度量)是否重复.
     */
    private void checkEntryDuplication(DynamicObject dataEntity) {
        long modelId = dataEntity.getLong("id");
        // An id of 0 skips both checks.
        if (modelId != 0L){
            //维度、度量检查
            DynamicObject anaModelDy = FAFAnalysisModelHelper.loadAnalysisModel(modelId);
            // Both checks run on the model loaded for this id, not on dataEntity itself; the
            // measure check runs only if the dimension check did not throw.
            checkEntry(anaModelDy,"dimension_entry","dimension",ResManager.loadKDString("维度","IBAAnalysisModelSaveOp_0","macc-iba-opplugin"));
            checkEntry(anaModelDy,"measure_entry","measure",ResManager.loadKDString("度量","IBAAnalysisModelSaveOp_1","macc-iba-opplugin"));
        }

    }

    /**
     * 检查分录的重复.
     *
     * @param anaModelDY        分析模型
     * @param entryFieldNumber  分录字段
     * @param fieldNumber       分录上维度\度量字段
     * @param entryName         实体维度\度量
     */
    private void checkEntry(DynamicObject anaModelDY, String entryFieldNumber, String fieldNumber, String entryName) {
        // Rows are grouped by the number of the object held in fieldNumber, and any group with
        // more than one row is a duplicate.
        DynamicObjectCollection dimensionEntry = anaModelDY.getDynamicObjectCollection(entryFieldNumber);
        //按照维度\度量编码分组
        Map<String, List<DynamicObject>> entryGroupByNumber =
                dimensionEntry.stream().collect(Collectors.groupingBy(entry -> entry.getDynamicObject(fieldNumber).getString("number")));
        // Example: rows numbered D1, D2, D1 give group D1 with two rows, so only "D1" is collected
        // and reported.
        List<String> duplicateNumbers = new ArrayList<>(2);
        for (Map.Entry<String, List<DynamicObject>> entry : entryGroupByNumber.entrySet()) {
            List<DynamicObject> dynamicObjects = entry.getValue();
            // 检查分录重复
            if (!CollectionUtils.isEmpty(dynamicObjects) && dynamicObjects.size() > 1) {
                duplicateNumbers.add(entry.getKey());
            }
        }
        if (!CollectionUtils.isEmpty(duplicateNumbers)) {
            // All duplicate numbers of one entry go into a single message, joined with commas,
            // after the entry name.
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s编号为“%2$s”的数据已存在。",
                    "IBAAnalysisModelSaveOp_2", "macc-iba-opplugin" ), entryName, String.join(",", duplicateNumbers)));
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only one entity is accepted; any other count throws before a DataSyncModel is built or a
        // lock is taken.
        if (dataEntities.length == 1) {
            syncModel = BusinessDynamicObjectFactory.createDataSyncModel(dataEntities[0]);
            // The after hook releases this lock on every path except when saveTableChange returns
            // true, where syncModel is handed to ModelSaveRecyleCheckTask instead; a rollback
            // releases it too.
            syncModel.tryLock(ModelLockType.LOCK_SAVE_MODEL);
            return;
        }
        throw new KDBizException("not support save multi object.");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The null check skips all work when the before hook never created syncModel.
        if (dataEntities.length == 1 && syncModel != null) {
            ModelBusinessDynamic modeldesigner = syncModel.getModeldesigner();
            try {
                // When this returns true, the task runs once on the "faf-recyle" pool and the lock
                // is not released here; when it returns false, the lock is released at once.
                if (modeldesigner.saveTableChange()) {
                    ThreadPools.executeOnce("faf-recyle", new ModelSaveRecyleCheckTask(syncModel));
                } else {
                    syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
                }
            } catch (Exception ex) {
                // A failure in saveTableChange or in starting the task releases the lock first,
                // and FAFUtils.throwEx then passes the exception on.
                syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
                FAFUtils.throwEx(ex);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        //回滚时释放锁
        syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
    }
}
