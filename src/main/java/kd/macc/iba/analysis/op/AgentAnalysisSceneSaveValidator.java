/*
 * Checks analysis scenes on save by running the name, parent and weight checks on each entity in
 * turn. Rule failures are recorded per entity through addErrorMessage and do not stop the loop.
 * Only an exception aborts validation, and any exception that is not a KDBizException is rethrown
 * wrapped in one. For a parent scene, the parent and weight checks rewrite fields instead of
 * reporting errors.
 */
package kd.macc.iba.analysis.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 经营分析场景保存验证器
 *
 */
public class AgentAnalysisSceneSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validateEntity(dataEntity);
            }
        } catch (Exception e) {
            // Business exceptions pass through unchanged. Any other exception keeps its cause but
            // gets the localised unknown-error text with the original message filled in.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "AgentAnalysisSceneSaveValidator_0", "macc-iba-opplugin", new Object[0]), e.getMessage());
                throw new KDBizException(e, new ErrorCode("",  errorMessage));
            }
        }
    }

    private void validateEntity(ExtendedDataEntity dataEntity) {
        checkNameRepeat(dataEntity);
        checkParentScene(dataEntity);
        checkWeight(dataEntity);
    }

    /**
     * 分析场景名称不能与指标名称或衍生指标名称重复。
     * @param dataEntity 数据实体
     */
    private void checkNameRepeat(ExtendedDataEntity dataEntity) {
        OrmLocaleValue nameLocaleValue = (OrmLocaleValue) dataEntity.getValue("name");
        if (nameLocaleValue == null) return;
        String name = nameLocaleValue.getLocaleValue();
        // Matches the scene name, in the current locale, against either an iba_agentindex name or
        // any derived index name in its entry rows. A single hit is enough to reject the scene.
        QFilter nameQFilter = new QFilter("name", "=", name).or("entryentity.deriveindexname", "=", name);
        if (QueryServiceHelper.exists("iba_agentindex", nameQFilter.toArray())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("分析场景名称与指标名称重复，请修改。", "AgentAnalysisSceneSaveValidator_1", "macc-iba-opplugin", new Object[0]));
        }
    }

    /**
     * 上级分析场景的级次必须为1级。
     * @param dataEntity 数据实体
     */
    private void checkParentScene(ExtendedDataEntity dataEntity) {
        boolean isParentScene = (boolean) dataEntity.getValue("isparent");
        // A parent scene is forced to level 1 with no parent, so the level check below applies
        // only to child scenes.
        if (isParentScene) {
            dataEntity.setValue("parent", null);
            dataEntity.setValue("level", 1);
        } else {
            DynamicObject parentScene = (DynamicObject) dataEntity.getValue("parent");
            // A missing parent is accepted. A chosen parent must itself be at level 1, so a child
            // may only hang under a first-level scene.
            if (parentScene != null && parentScene.getInt("level") != 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("上级分析场景的级次不是第1级，请修改。", "AgentAnalysisSceneSaveValidator_2", "macc-iba-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 开启指标评价时，指标权重合计须等于100%，否则提示“指标权重合计不等于100%”不给保存。
     * @param dataEntity 数据实体
     */
    private void checkWeight(ExtendedDataEntity dataEntity) {
        boolean isParentScene = (boolean) dataEntity.getValue("isparent");
        // Parent scenes keep no indicator rows: evaluation is switched on and the entry collection
        // is emptied, which leaves nothing to total.
        if (isParentScene) {
            dataEntity.setValue("indexevaluate", true);
            DynamicObjectCollection indexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
            indexEntryCol.clear();
        } else {
            boolean isIndexEvaluateOpen = (boolean) dataEntity.getValue("indexevaluate");
            BigDecimal totalWeight = BigDecimal.ZERO;
            DynamicObjectCollection indexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
            for (int i = 0; i < indexEntryCol.size(); i++) {
                DynamicObject indexEntryDy = indexEntryCol.get(i);
                if (isIndexEvaluateOpen) {
                    BigDecimal weight = (BigDecimal) indexEntryDy.get("evaluateweight");
                    totalWeight = totalWeight.add(weight);
                } else {
                    // With evaluation off, weights are zeroed instead of summed, so the total
                    // check below is skipped.
                    indexEntryDy.set("evaluateweight", 0);
                }
            }
            // Weights are fractions and must total exactly 1. Because compareTo ignores scale,
            // 0.30 + 0.50 + 0.20 = 1.00 passes, while 0.30 + 0.50 = 0.80 fails. An empty entry
            // list passes even with evaluation on.
            if (!indexEntryCol.isEmpty() && isIndexEvaluateOpen && totalWeight.compareTo(BigDecimal.ONE) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("指标权重合计不等于100%，请修改。", "AgentAnalysisSceneSaveValidator_3", "macc-iba-opplugin", new Object[0]));
            }
        }
    }
}
