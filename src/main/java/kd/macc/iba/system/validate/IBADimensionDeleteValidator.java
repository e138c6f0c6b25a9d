/*
 * Rejects deletion of preset dimensions. Each entity's primary key is passed to
 * FAFDimensionHelper.isDefaultPresetDimension. Every entity for which that returns true is given
 * an error message; entities for which it returns false pass without messages.
 */
package kd.macc.iba.system.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.iba.faf.helper.FAFDimensionHelper;

/**
 * 维度删除校验器
 *
 */
public class IBADimensionDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {

        if (FAFDimensionHelper.isDefaultPresetDimension(dataEntity.getBillPkId())) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("预置维度不能被删除。", "IBADimensionDeleteValidator_0",
                    "macc-iba-opplugin"));
        }
    }
}
