/*
 * Checks, before a measure is saved, that its number is not already used by a dimension
 * (iba_dimension) in the same system. This mirrors the dimension save check, which looks in the
 * opposite direction. A match adds one error message for that measure. The number is compared
 * exactly as entered.
 */
package kd.macc.iba.system.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 度量保存校验器
 *
 */
public class IBAMeasureSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {

        DynamicObject system = (DynamicObject)dataEntity.getValue("system");
        Object number = dataEntity.getValue("number");
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("system", "=", system.getPkValue());
        // Both conditions, equal number and equal system key, must hold for a match. The same
        // number under a different system is therefore allowed.
        boolean numberExists = QueryServiceHelper.exists("iba_dimension", new QFilter[] {qFilter});
        if (numberExists) {
            // “编号”已存在。
            String message = ResManager.loadKDString("“编号”已存在。", "IBAMeasureSaveValidator_0","macc-iba-opplugin");
            this.addErrorMessage(dataEntity, message);
        }
    }
}
