/*
 * Blocks deleting an index that is still referenced. validate walks every entity in the operation
 * and adds an error naming the index for each one that is referenced.
 */
package kd.macc.iba.index;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 删除指标校验器 检查数据引用
 */
public class IBAIndexDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    /**
     * 校验每条数据
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        // Either check is enough to reject the entity: a true isRefrenced result, or a non-empty
        // list from getAllRefs for this entity key and primary key.
        if (BaseDataRefrenceHelper.isRefrenced(this.getEntityKey(), dataEntity.getBillPkId())
                || !BaseDataRefrenceHelper.getAllRefs(this.getEntityKey(), dataEntity.getBillPkId()).isEmpty()) {
            // The localized template takes the index name as %1$s and its number as %2$s.
            addErrorMessage(dataEntity,
                    String.format(
                            ResManager.loadKDString("指标 “%1$s”（%2$s）已被引用，不能删除。", "IBAIndexDeleteValidator_0",
                                    "macc-iba-opplugin", new Object[] {}),
                            dataEntity.getValue("name"), dataEntity.getValue("number")));
        }
    }
}
