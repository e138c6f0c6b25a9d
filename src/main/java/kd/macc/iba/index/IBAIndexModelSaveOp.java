/*
 * Saves one index model at a time under a lock. The before-transaction step rejects multi-entity
 * saves, builds an IndexModelBusinessDynamic from the single entity and takes the save-model lock.
 * The after-transaction step calls saveTableChange on that same object and then releases the lock;
 * a rollback releases it instead.
 * onAddValidators supplies IBAIndexModelSaveValidator, keyed by the operated entity's name.
 */
package kd.macc.iba.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

/**
 * 指标模型保存操作插件类 在操作之前 加锁
 * 在操作之后 改变数据库 
 * 释放锁
 */
public class IBAIndexModelSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Set only in beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction
     * or rollbackOperation, so these steps must run on the same plugin instance.
     */
    private IndexModelBusinessDynamic indexModel;

    /**
     * 操作执行之前加锁
     *
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (entities.length == 1) {
            indexModel = IndexModelBusinessDynamic.create(entities[0]);
            indexModel.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
        } else {
            // Both zero entities and two or more end the operation here, and no lock has been
            // taken yet.
            throw new KDBizException("not support save multi object.");
        }
    }

    /**
     * 操作之后保存表变更并释放锁
     *
     * @param e AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        if (entities.length == 1) {
            if (indexModel != null) {
                try {
                    indexModel.saveTableChange();
                } catch (Exception ex) {
                    FAFUtils.throwEx(ex);
                } finally {
                    // Sits in finally so the lock is released even when saveTableChange fails and
                    // FAFUtils.throwEx is called.
                    indexModel.unLock();
                }
            }
        }
    }

    /**
     * 回滚时释放锁
     *
     * @param e RollbackOperationArgs
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        indexModel.unLock();
    }

    /**
     * 保存预操作 增加校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IBAIndexModelSaveValidator validator = new IBAIndexModelSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
