/*
 * Checks the dimension entry of a single index model before it is saved. Row 0 must be the
 * organization necessity with dimension source bos_org, and row 1 must be the period necessity
 * with source iba_analysisperiod. Every row whose dimension is database-scene or assistant-data
 * must also name a field. Errors are added per entity, and any thrown exception is passed through
 * FAFUtils.bizExption.
 */
package kd.macc.iba.index;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexModelDimensionNecessityEnum;

/**
 * 指标模型校验器 作用： 校验维度
 */
public class IBAIndexModelSaveValidator extends AbstractValidator {
    /**
     * 校验
     */
    @Override
    public void validate() {
        try {
            // Only one model may be saved per call. This exception is caught below and rethrown
            // through FAFUtils.bizExption like any other failure.
            if (dataEntities.length > 1) {
                throw new KDBizException("not support save multi object.");
            }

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
        //获取维度分录
        DynamicObjectCollection dimensionEntry = dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentry");

        //维度分录的每项
        for (int i = 0; i < dimensionEntry.size(); i++) {
            // An empty dimension entry has no rows, so none of these checks run and no error is
            // added.
            DynamicObject entry = dimensionEntry.get(i);
            // The row's dimension is loaded by its dimension_id. It is used both for the source
            // checks on rows 0 and 1 and for the field check that applies to every row.
            Dimension dimension = Dimension.create(entry.getLong("dimension_id"));
            //指标模型必要维度：组织的维度对应的维度来源必须是业务单元（组织）
            if (i == 0) {
                // Row 0 is reserved for the organization necessity, and any other necessity in
                // that position gets a plain error text.
                if (FAFIndexModelDimensionNecessityEnum.ORG.eq(entry)) {
                    if (!Objects.equals(dimension.getBaseEntityNumber(), "bos_org")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "指标模型必要维度“组织”对应的维度所绑定的维度来源需是业务单元，请重新选择。",
                                "IBAIndexModelSaveValidator_0", "macc-iba-opplugin", new Object[] {}));
                    }
                } else {
                    addErrorMessage(dataEntity, "dimension entry set erro.");
                }
            }
            //指标模型必要维度：期间分录，维度对应的维度来源必须是分析期间
            if (i == 1) {
                // Row 1 is reserved for the period necessity in the same way. A model with its
                // first two rows swapped therefore fails both checks.
                if (FAFIndexModelDimensionNecessityEnum.PERIOD.eq(entry)) {
                    String dimensionsourceNumber = dimension.getBaseEntityNumber();
                    if (!Objects.equals("iba_analysisperiod", dimensionsourceNumber)) {
                        addErrorMessage(dataEntity, ResManager
                                .loadKDString("指标模型必要维度“时间/期间”对应维度所绑定的维度来源必须是分析期间。",
                                        "IBAIndexModelSaveValidator_3", "macc-iba-opplugin", new Object[] {}));
                    }
                } else {
                    addErrorMessage(dataEntity, "dimension entry set erro.");
                }
            }
            // 校验表维度分录里的字段是否选择
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimension) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimension)) {
                String fieldNumber = entry.getString("fieldnumber");
                if (StringUtils.isBlank(fieldNumber)) {
                    // The row number is one-based: the entry at index 2 is reported as row 3.
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("维度分录，第%d行请选择字段。", "IBAIndexModelSaveValidator_2",
                                    "macc-iba-opplugin", new Object[] {}),
                            i + 1));
                }
            }
        }
    }
}
