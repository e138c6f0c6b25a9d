/*
 * Rejects deletion of preset measures. Each entity's primary key is passed to
 * FAFMeasureHelper.isDefaultPresetMeasure. Every entity for which that returns true gets an error
 * message, and other entities pass unchanged.
 */
package kd.macc.iba.system.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.iba.faf.helper.FAFMeasureHelper;

/**
 * 度量删除校验器
 *
 */
public class IBAMeasureDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        if (FAFMeasureHelper.isDefaultPresetMeasure(dataEntity.getBillPkId())) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("预置度量不能被删除。", "IBAMeasureDeleteValidator_0",
                    "macc-iba-opplugin"));
        }
    }
}
