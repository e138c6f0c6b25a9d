/*
 * Checks the required fields of each index before save, branching on its category. A composite
 * index needs formula arguments, a formula, a unit category and, for money or quantity units, a
 * unit. Any other index needs a data source, an aggregate, the model that matches its model type
 * and the fields its aggregate uses. Each failed check either returns or is the last check in its
 * branch, so an entity gets at most one error message.
 */
package kd.macc.iba.index;

import java.util.Objects;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.iba.faf.fas.enums.FAFIndexUnitEnum;

/**
 * 指标保存校验器
 */
public class IBAIndexSaveValidator extends AbstractValidator {

    private static final String F_CATEGORY = "category";

    /**
     * 校验
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validCategoryMustInput(dataEntity);
        }
    }

    /**
     * 校验 分类
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void validCategoryMustInput(ExtendedDataEntity dataEntity) {
        // The category is read as a String. Any value for which COMPOSITE.eq is false takes the
        // non-composite checks in the else branch.
        String category = (String) dataEntity.getValue(F_CATEGORY);

        //如果 是复合指标
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            //获取引用的指标 和 指标公式
            MulBasedataDynamicObjectCollection indexFormulaArgsCollection =
                    (MulBasedataDynamicObjectCollection) dataEntity.getValue("indexformulaargs");
            String indexformula = (String) dataEntity.getValue("indexformula");
            // Both the argument collection and the formula text must be present, and missing
            // either one gives the same message.
            if (CollectionUtils.isEmpty(indexFormulaArgsCollection) || StringUtils.isEmpty(indexformula)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("计算公式或公式参数为空。",
                        "IBAIndexSaveValidator_0", "macc-iba-opplugin", new Object[] {}));
                return;
            }

            //校验 单位类型
            String unitcategory = (String) dataEntity.getValue("unitcategory");
            // Read before the unit category is checked, but used only when that category is money
            // or quantity.
            Object unitId = dataEntity.getValue("unit_id");
            if (StringUtils.isEmpty(unitcategory)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("单位类型为空。", "IBAIndexSaveValidator_1", "macc-iba-opplugin", new Object[] {}));
                return;
            }
            //如果 币种 或 计量没输 给出报错信息
            if (FAFIndexUnitEnum.UNIT_MONEY.getCode().equals(unitcategory)
                    || FAFIndexUnitEnum.UNIT_QUANTITY.getCode().equals(unitcategory)) {
                // For any other unit category, a missing unit_id is accepted.
                if (Objects.isNull(unitId)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("单位类型为“金额类型”时，币种为空或单位类型为“数量类型”时，计量为空。",
                                    "IBAIndexSaveValidator_2", "macc-iba-opplugin", new Object[] {}));
                    return;
                }
            }
        } else {
            //如果数据来源为空 或 聚合方式为空 给出报错
            String modeltype = (String) dataEntity.getValue("modeltype");
            String aggregate = (String) dataEntity.getValue("aggregate");
            // Either field missing gives one shared message, and the checks below assume both are
            // present.
            if (StringUtils.isEmpty(modeltype) || StringUtils.isEmpty(aggregate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("聚合方式或数据来源为空。",
                        "IBAIndexSaveValidator_3", "macc-iba-opplugin", new Object[] {}));
                return;
            }

            //是否指定模型
            Object model = dataEntity.getValue("model");
            Object getvmodel = dataEntity.getValue("getvmodel");//取值模型

            // Model type 0 requires model and 1 requires getvmodel. Any other model type skips
            // both checks and goes straight to the aggregate checks.
            if ("0" .equals(modeltype)) {//如果指定分析模型 并且分析模型为空时报错
                if (Objects.isNull(model)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("分析模型为空。", "IBAIndexSaveValidator_4", "macc-iba-opplugin", new Object[] {}));
                    return;
                }
            } else if ("1" .equals(modeltype)) {//取值模型 指定时 ，取值为空 得报错
                if (Objects.isNull(getvmodel)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("取值模型为空。", "IBAIndexSaveValidator_5", "macc-iba-opplugin", new Object[] {}));
                    return;
                }
            }

            //如果聚合方式的计数，那么什么都不处理
            if (FAFIndexAggregateEnum.COUNT.getCode().equals(aggregate)) {

            } else if (FAFIndexAggregateEnum.LIST.getCode().equals(aggregate)) {//明细方式
                // The count aggregate above needs no further field, and the list aggregate needs
                // only qingindexnumberv.
                Object qingindexnumberv = dataEntity.getValue("qingindexnumberv");//轻建模指标编码
                //如果为空  则报错
                if (Objects.isNull(qingindexnumberv)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("轻建模指标编码为空。",
                            "IBAIndexSaveValidator_7", "macc-iba-opplugin", new Object[] {}));
                }
            } else {
                // Every aggregate other than count and list needs aggregateobject before its
                // measure or formula is looked at.
                Object aggregateobject = dataEntity.getValue("aggregateobject");
                if (Objects.isNull(aggregateobject)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("聚合对象为空。", "IBAIndexSaveValidator_6", "macc-iba-opplugin", new Object[] {}));
                    return;
                }
                // An aggregate object of A requires aggmeasure, and B requires a non-empty
                // aggregateformuladesc. Any other aggregate object value passes without either.
                String aggregateformuladesc = (String) dataEntity.getValue("aggregateformuladesc");
                Object aggmeasure = dataEntity.getValue("aggmeasure");
                //聚合对象为“度量”时【度量】不能为空，为“公式”时【公式】不能为空
                if (Objects.equals("A", aggregateobject) && Objects.isNull(aggmeasure)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("聚合对象为度量时，度量为空。",
                            "IBAIndexSaveValidator_8", "macc-iba-opplugin", new Object[] {}));
                } else if (Objects.equals("B", aggregateobject) && StringUtils.isEmpty(aggregateformuladesc)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("聚合对象为公式时，公式为空。", "IBAIndexSaveValidator_9", "macc-iba-opplugin", new Object[] {}));
                }
            }
        }

    }
}
