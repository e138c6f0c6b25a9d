/*
 * Validates mapping-relation bills on save. Each bill needs entry rows, and each row needs a
 * semantic indicator. A row of type "1" needs a financial indicator, and a row of type "2" needs
 * one or two report items of different granularity. A semantic indicator is also rejected when any
 * other stored mapping record of the opposite type already uses it. The stored records are read
 * once per call and shared by every bill in the batch.
 */
package kd.macc.iba.syncdata;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 映射关系管理 保存校验器
 *
 */
public class IndexMappingSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // All stored mapping records are loaded with no filter, including earlier copies of the
        // bills now being saved; a bill skips its own copy.
        DynamicObject[] data = BusinessDataServiceHelper
            .load("iba_index_mapping", "id, mapping_type, ai_agent_index, entryentity.epeclass, entryentity.sywgclass_ind, entryentity.sywgclass_report", null);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
            // 分录校验
            if (collection.isEmpty()) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("映射关系分录不可为空。",
                        "IndexMappingSaveValidator_0", "macc-iba-opplugin", new Object[0]));
                continue;
            }
            // 当前保存的关系类型
            String mappingType = bill.getString("mapping_type");
            // 已映射的语义指标
            Set<Long> idSet = new HashSet<>(0);
            // 与其他单据的映射关系的语义指标存在冲突
            for (DynamicObject mapping : data) {
                if (mapping.getLong("id") == bill.getLong("id")) {
                    continue;
                }
                String type = mapping.getString("mapping_type");
                DynamicObjectCollection dataCollection = mapping.getDynamicObjectCollection("entryentity");
                if ("1".equals(mappingType)) {
                    if ("2".equals(type)) {
                        for (DynamicObject entry : dataCollection) {
                            DynamicObject index = entry.getDynamicObject("epeclass");
                            Long indexPk = (Long) index.getPkValue();
                            idSet.add(indexPk);
                        }
                    }
                } else {
                    if ("1".equals(type)) {
                        for (DynamicObject entry : dataCollection) {
                            DynamicObject index = entry.getDynamicObject("epeclass");
                            Long indexPk = (Long) index.getPkValue();
                            idSet.add(indexPk);
                        }
                    }
                }
            }
            // The row number is 1-based and matches what the user sees in the messages.
            int rowIndex = 1;
            for (DynamicObject entry : collection) {
                // 语义指标
                DynamicObject index = entry.getDynamicObject("epeclass");
                if (null == index) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行的语义指标不可为空。",
                            "IndexMappingSaveValidator_1", "macc-iba-opplugin", new Object[0]), rowIndex));
                    // Row checks for this bill stop at the first missing indicator, because the
                    // indicator's primary key is read further down.
                    break;
                }
                // 上市公司报表项目
                DynamicObjectCollection reportColl = entry.getDynamicObjectCollection("sywgclass_report");
                // Report items are required only for type "2"; the size and granularity checks
                // below apply to both types.
                if (reportColl.isEmpty() && "2".equals(mappingType)) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行的上市公司报表项目（目标）不可为空。",
                            "IndexMappingSaveValidator_2", "macc-iba-opplugin", new Object[0]), rowIndex));
                }
                // Example: three report items on one row give this message once, and the
                // granularity loop below may add more.
                if (reportColl.size() > 2) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("一行映射关系，最多可选2个报表项目，且报表项目粒度需分别为年度和季度。",
                        "IndexMappingSaveValidator_3", "macc-iba-opplugin", new Object[0]));
                }
                // Holds the first non-empty granularity on the row. A later item with the same
                // value is flagged, so annual plus quarterly passes and two quarterly items fail.
                String typeCheck = "";
                for (DynamicObject sywgReport : reportColl) {
                    DynamicObject report = sywgReport.getDynamicObject("fbasedataid");
                    // A null granularity is treated as an empty string. It is reported as an empty
                    // target and does not fill typeCheck.
                    String graType = Optional.ofNullable(report.getString("granularity_type_api")).orElse("");
                    // 报表项目粒度
                    if (StringUtils.isEmpty(graType)) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行的上市公司报表项目（目标）不可为空。",
                                "IndexMappingSaveValidator_2", "macc-iba-opplugin", new Object[0]), rowIndex));
                    }
                    if (StringUtils.isEmpty(typeCheck)) {
                        typeCheck = graType;
                    } else {
                        if (typeCheck.equals(graType)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("一行映射关系，最多可选2个报表项目，且报表项目粒度需分别为年度和季度。",
                                "IndexMappingSaveValidator_3", "macc-iba-opplugin", new Object[0]));
                        }
                    }
                }
                // 上市公司财务指标
                DynamicObject sywgclassInd = entry.getDynamicObject("sywgclass_ind");
                // The financial indicator is required only for type "1".
                if (null == sywgclassInd && "1".equals(mappingType)) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行的上市公司财务指标（目标）不可为空。",
                            "IndexMappingSaveValidator_4", "macc-iba-opplugin", new Object[0]), rowIndex));
                }
                Long indexPk = (Long)index.getPkValue();
                // The message names the opposite mapping type, since only its indicators are in
                // the set.
                if (idSet.contains(indexPk)) {
                    if ("1".equals(mappingType)) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行的语义指标已被“报表项目映射”使用，请删除。",
                                "IndexMappingSaveValidator_5", "macc-iba-opplugin", new Object[0]), rowIndex));
                    } else {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s行的语义指标已被“指标映射”使用，请删除。",
                                "IndexMappingSaveValidator_6", "macc-iba-opplugin", new Object[0]), rowIndex));
                    }
                }
                rowIndex++;
            }
        }
    }
}
