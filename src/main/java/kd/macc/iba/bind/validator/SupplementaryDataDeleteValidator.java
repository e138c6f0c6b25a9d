/*
 * Refuses deleting supplementary data bills while their analysis model is being saved (its
 * LOCK_SAVE_MODEL lock is held), since its summary table is then being rebuilt. The model is the
 * one whose bills are records of the operated entity.
 */
package kd.macc.iba.bind.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;

/**
 * 补录数据删除校验器
 */
public class SupplementaryDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(getEntityKey());
        if (ModelLock.isLocked(ModelLockType.LOCK_SAVE_MODEL, modelId)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分析模型正在保存，请稍后再删除补录数据。",
                        "SupplementaryDataDeleteValidator_0", "macc-iba-opplugin"));
            }
        }
    }
}
