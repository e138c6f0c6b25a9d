/*
 * Passes every entity in the schema save operation to a per-entity check. Any exception raised
 * along the way is converted by FAFUtils.bizExption and thrown from validate.
 */
package kd.macc.iba.index;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.iba.faf.common.FAFUtils;

/**
 * 指标模式保存校验器
 */
public class IBAIndexModelSchemaSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validate(dataEntity);
            }
        } catch (Exception exception) {
            throw FAFUtils.bizExption(exception);
        }
    }

    /**
     * 校验每个实体
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void validate(ExtendedDataEntity dataEntity) {

    }
}
