/*
 * Validates semantic indicator records before they are saved, and reports each problem through the
 * validator's error messages so one record can collect many errors. validate first loads the
 * numbers, names and profit-five-rate subtags of all other stored indicators, plus every analysis
 * scene name, into instance sets. It then runs each record through basic info, index entry,
 * derived index entry and dimension entry checks, in that order. The instance sets keep growing as
 * records pass, so duplicates are caught both against stored data and among the records of the
 * same batch. Several checks also change the data: they clear whichever of the single or
 * multi-aspect fields is unused, and they set chart units.
 */
package kd.macc.iba.fas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.faf.budget.AgentIndexDimNessEnum;
import kd.macc.iba.faf.enums.AgentIndexEnum;
import kd.macc.iba.faf.enums.DeriveIndexFetchTypeEnum;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.bservice.system.Dimension;

public class AgentIndexSaveValidator extends AbstractValidator {

    /**
     * Accepts a non-negative number with no leading zero and at most two decimals, followed by a
     * percent sign: "12.5%" and "0%" match, while "05%", "1.234%" and "-3%" do not.
     */
    private static String regex = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?%$";
    /**
     * Same shape without the percent sign; a threshold passes if it matches either pattern, so
     * "0.25" and "25%" are both accepted.
     */
    private static String regexDecimals = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?$";

    private static final String BOS_ORG = "bos_org";
    private static final String[] BD_PERIOD = {"bd_period", "iba_analysisperiod"};

    /**
     * Holds the numbers of stored indicators and their derived entries, plus every number accepted
     * so far by this instance; header numbers and derived numbers share this one namespace.
     */
    private final Set<String> indexNumberSet = new HashSet<>(8);
    /**
     * Holds indicator and derived names in the same way; a candidate name is also tested against
     * analysisSceneNameSet.
     */
    private final Set<String> indexNameSet = new HashSet<>(8);

    /**
     * Maps a profit-five-rate subtag to the number of the indicator that already owns it, so the
     * error message can name the conflicting indicator.
     */
    private final Map<String, String> opfrIndexCodeMap = new HashMap<>(8);// 利润五率指标 保存重复性校验

    /**
     * Filled once from every analysis scene; indicator and derived names may not equal any of
     * these.
     */
    private final Set<String> analysisSceneNameSet = new HashSet<>(8);

    /**
     * Keyed by source index id, holding value type plus scene number strings from multi-aspect
     * derived sub entries; entries persist across the rows of one record, cleared for the next.
     */
    private final Map<Long, List<String>> comparisonTypeMap = new HashMap<>(8);


    @Override
    public void validate() {
        // The load must finish before the loop, because every uniqueness check below compares
        // against the sets it fills.
        try {
            loadAllIndexNumberName();
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validateEntity(dataEntity);
            }
        } catch (Exception e) {
            // A business exception passes through with its own message; any other exception is
            // wrapped in a localized "unknown exception" text carrying the cause's message.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "AgentIndexSaveValidator_0", "macc-faf-opplugin", new Object[0]), e.getMessage());
            throw new KDBizException(e, new ErrorCode("", errorMessage));
        }
    }


    private void validateEntity(ExtendedDataEntity dataEntity) {
        // A failed basic check skips the remaining checks for this record; once it passes, the
        // index, derived and dimension checks all run, so every remaining problem is reported
        // together.
        if (!validBasicInfo(dataEntity)) return;
        // The index ids collected here are later matched against the dimension entry.
        Set<Long> fasIndexIds = validIndex(dataEntity);
        comparisonTypeMap.clear();
        validDeriveIndex(dataEntity);
        validDimEntry(dataEntity, fasIndexIds);
    }


    /**
     * 基本信息校验
     */
    private boolean validBasicInfo(ExtendedDataEntity dataEntity) {

        String indexNumber = (String) dataEntity.getValue("number");
        String indexName = ((OrmLocaleValue) dataEntity.getValue("name")).getLocaleValue();

        // A number joins the set only once it is accepted, so a second record with the same number
        // in this batch is rejected.
        if (indexNumberSet.contains(indexNumber)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("指标编号重复，请修改。","AgentIndexSaveValidator_1", "macc-iba-opplugin", new Object[0]));
            return false;
        } else {
            indexNumberSet.add(indexNumber);
        }

        // A name may not equal another indicator's name, a derived indicator's name or any
        // analysis scene name.
        if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("指标名称重复，请修改。","AgentIndexSaveValidator_2", "macc-iba-opplugin", new Object[0]));
            return false;
        } else {
            indexNameSet.add(indexName);
        }
        
        // The value is matched exactly as stored, so surrounding spaces or a comma decimal
        // separator fail both patterns.
        String thresholdvalue = (String) dataEntity.getValue("thresholdvalue");
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(thresholdvalue);
        Pattern patternDecimals = Pattern.compile(regexDecimals);
        Matcher matcherDecimals = patternDecimals.matcher(thresholdvalue);  
        if(!(matcher.matches() || matcherDecimals.matches())){
        	addErrorMessage(dataEntity, ResManager.loadKDString("指标同环比幅度阈值:支持%和小数，小数点后保留两位小数（不支持负数）。","AgentIndexSaveValidator_3", "macc-faf-opplugin", new Object[0]));
        	return false;
        }

        // 利润五率子标签重复性校验
        String opfrTagId = String.valueOf(TagVectorEnum.ONE_PROFIT_AND_FIVE_RATES.getId()); // 利润五率标签vector
        String tag = (String) dataEntity.getValue("tag"); // 标签列
        String subTag = (String) dataEntity.getValue("subtag"); // 子标签列

        if (StringUtils.isNotEmpty(tag) && Arrays.asList(tag.split(",")).contains(opfrTagId)) {
            if (StringUtils.isNotEmpty(subTag)) {
                // A hit means a stored indicator, or an earlier record in this batch, already
                // claims this subtag.
                String repeatIndexNumber = opfrIndexCodeMap.get(subTag);
                if (StringUtils.isNotEmpty(repeatIndexNumber)) {
                    String errorMsg = String.format(ResManager.loadKDString("子标签与语义指标[%1$s]的子标签有重复，请修改。","AgentIndexSaveValidator_43", "macc-iba-opplugin", new Object[0]), repeatIndexNumber);
                    addErrorMessage(dataEntity, errorMsg);
                    return false;
                }
                // Registering the subtag lets later records in the same batch detect the clash.
                opfrIndexCodeMap.put(subTag, indexNumber);
            }
        } else {
            // 标签中没有利润五率 清空子标签字段
            if (StringUtils.isNotEmpty(subTag)) {
                // Without the profit-five-rate tag the subtag is cleared rather than reported, so
                // the record still passes.
                dataEntity.setValue("subtag", null);
            }
        }

        return true;
    }


    /**
     * 指标校验
     */
    private Set<Long> validIndex(ExtendedDataEntity dataEntity) {
        // Returns the ids of the indices this record references, or an empty set when the required
        // entry or field is missing; multi-aspect mode reads the index entry, otherwise the single
        // fasindex field.
        Set<Long> fasIndexIds = new HashSet<>(8);
        Map<Long, List<String>> indexIdAnalysisSceneMap = new HashMap<>(8);

        // 校验 指标 分录
        Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");
        if (mulAspect != null && mulAspect) {
            DynamicObjectCollection fasIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
            if (fasIndexEntryCol.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("指标分录不能为空，请修改。","AgentIndexSaveValidator_4", "macc-iba-opplugin", new Object[0]));
                return fasIndexIds;
            }
            // Only row 0's index becomes the reference for unit comparisons; if row 0 has no index
            // this stays null, and compareFasIndexAttr then skips every later row.
            DynamicObject firstFasIndexDy = null;
            Set<Long> analysisSceneIds = new HashSet<>(8);   // 指标口径 不能重复

            for (int i = 0; i < fasIndexEntryCol.size(); i++) {
                int rowIndex = i + 1;
                DynamicObject fasIndexEntryDy = fasIndexEntryCol.get(i);
                DynamicObject fasIndexDy = fasIndexEntryDy.getDynamicObject("index_fasindex");
                if (fasIndexDy == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标列未填写。","AgentIndexSaveValidator_5", "macc-iba-opplugin", new Object[0]), rowIndex));
                } else {
                    if (i == 0) {
                        firstFasIndexDy = fasIndexDy;
                    } else {
                        compareFasIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
                    }
                    long fasIndexId = fasIndexDy.getLong("id");
                    fasIndexIds.add(fasIndexId);
                    // Collects this row's scene numbers and skips empty multi-select items.
                    Set<String> numberSet = fasIndexEntryDy.getDynamicObjectCollection("index_analysisscene").stream()
                            .filter(Objects::nonNull)
                            .filter(typeObj ->{
                                DynamicObject indexAnalysisSceneItem = typeObj.getDynamicObject("fbasedataid");
                                return Objects.nonNull(indexAnalysisSceneItem);
                            })
                            .map(dy -> dy.getDynamicObject("fbasedataid").getString("number"))
                            .collect(Collectors.toSet());
                    List<String> analysisSceneList = indexIdAnalysisSceneMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
                    // The same index may appear on several rows only with disjoint scenes: index
                    // 100 with {A,B} on row 1 and index 100 with {B} on row 2 overlap on B, so row
                    // 2 is reported.
                    if (analysisSceneList.stream().anyMatch(numberSet::contains)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标重复，请修改。","AgentIndexSaveValidator_6", "macc-iba-opplugin", new Object[0]), rowIndex));
                    } else {
                        analysisSceneList.addAll(numberSet);
                        indexIdAnalysisSceneMap.put(fasIndexId, analysisSceneList);

                        // This check runs after the overlap test, so a row with no scenes yields
                        // an empty number set, never overlaps, and is reported here as missing
                        // scenes.
                        DynamicObjectCollection analysisSceneCol = (DynamicObjectCollection) fasIndexEntryDy.get("index_analysisscene");
                        if (analysisSceneCol == null || analysisSceneCol.isEmpty()) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标口径列未填写。","AgentIndexSaveValidator_7", "macc-iba-opplugin", new Object[0]), rowIndex));
                        } else {
                            for (DynamicObject analysisSceneDy : analysisSceneCol) {
                                Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
                                // Scene ids must be unique across all rows whatever their index;
                                // the first repeat ends the scan of that row, so the row is
                                // reported once.
                                if (analysisSceneIds.contains(analysisSceneId)) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标口径重复，请修改。","AgentIndexSaveValidator_8", "macc-iba-opplugin", new Object[0]), rowIndex));
                                    break;
                                }
                                analysisSceneIds.add(analysisSceneId);
                            }
                        }
                    }
                }
            }

            // The unused single-index field is cleared, so only the entry carries the indices.
            dataEntity.setValue("fasindex", null);
        } else {
            DynamicObject fasIndexDy = (DynamicObject) dataEntity.getValue("fasindex");
            if (fasIndexDy == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("指标不能为空，请修改。","AgentIndexSaveValidator_9", "macc-iba-opplugin", new Object[0]));
                return fasIndexIds;
            }
            fasIndexIds.add(fasIndexDy.getLong("id"));

            // In single mode the multi-aspect entry is cleared instead.
            dataEntity.setValue("indexentry", null);
        }

        return fasIndexIds;
    }


    /**
     * 衍生指标分录校验
     */
    private void validDeriveIndex(ExtendedDataEntity dataEntity) {

        // At least one derived row is required; an empty entry ends this check at once.
        DynamicObjectCollection deriveIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        if (deriveIndexEntryCol.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("衍生指标分录不能为空，请修改。","AgentIndexSaveValidator_10", "macc-iba-opplugin", new Object[0]));
            return;
        }

        Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");

        Set<String> indexTypeSet = new HashSet<>(16);
        // Each preset type is removed when it is met, so a failed removal means the type was
        // already seen or is not a preset; anything left after the loop is a missing preset.
        Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();// 系统预置类型共6种
        // This local map governs single-aspect rows only; multi-aspect sub entries use the
        // instance field of the same name.
        Map<Long, List<String>> comparisonTypeMap = new HashMap<>(8);

        for (int i = 0; i < deriveIndexEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject indexEntryDy = deriveIndexEntryCol.get(i);

            // 衍生指标类型
            String deriveIndextype = indexEntryDy.getString("derive_indextype");
            Boolean derivePreset = indexEntryDy.getBoolean("derive_preset");
            String deriveFetchType = indexEntryDy.getString("derive_fetchtype");
            if (StringUtils.isNotEmpty(deriveIndextype)) {
                if (!defaultDeriveIndexTypes.remove(deriveIndextype)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型重复，请修改。","AgentIndexSaveValidator_11", "macc-iba-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                // A typed row must be preset and an untyped row must not be; either mismatch skips
                // the remaining checks for that row.
                if (!derivePreset) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型有值，应该为系统预置指标，请修改。","AgentIndexSaveValidator_12", "macc-iba-opplugin", new Object[0]), rowIndex));
                    continue;
                }
            } else {
                if (derivePreset) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型没有值，应该不是系统预置指标，请修改。","AgentIndexSaveValidator_13", "macc-iba-opplugin", new Object[0]), rowIndex));
                    continue;
                }
            }

            // 同环比/完成率衍生指标 取数方式为系统计算时 设置图表单位
            if ((AgentIndexEnum.YEARONYEAR.getValue().equals(deriveIndextype)
                    || AgentIndexEnum.CHAINRATIO.getValue().equals(deriveIndextype)
                    || AgentIndexEnum.IMPLEMENTATIONRATE.getValue().equals(deriveIndextype))
                    && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(deriveFetchType)) {
                indexEntryDy.set("derive_chartunit", "7");
            }

            // 指标编号
            String indexNumber = indexEntryDy.getString("deriveindex");
            // Derived numbers share the set with header numbers, so a derived number equal to this
            // record's own number, to a stored indicator's number or to an earlier derived number
            // is rejected.
            if (indexNumberSet.contains(indexNumber)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标编号重复，请修改。","AgentIndexSaveValidator_14", "macc-iba-opplugin", new Object[0]), rowIndex));
                continue;
            } else {
                indexNumberSet.add(indexNumber);
            }

            // 指标名称
            String indexName = indexEntryDy.getString("deriveindexname");
            // Derived names follow the same rule against indicator names and analysis scene names.
            if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标名称重复，请修改。","AgentIndexSaveValidator_15", "macc-iba-opplugin", new Object[0]), rowIndex));
                continue;
            } else {
                indexNameSet.add(indexName);
            }

            // 衍生指标类型
            String indexType = indexEntryDy.getString("derive_indextype");
            // A row reaching here already passed the preset removal above, so this set only
            // confirms each type once more within the record.
            if (StringUtils.isNotEmpty(indexType)) {
                if (indexTypeSet.contains(indexType)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型重复，请修改。","AgentIndexSaveValidator_11", "macc-iba-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                indexTypeSet.add(indexType);
            }

            // 不是系统默认类型的 不能选择  取数方式 = 系统计算
            Boolean reservedIndex = indexEntryDy.getBoolean("derive_preset");
            // Only preset rows may use system calculation.
            if (!reservedIndex && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(indexEntryDy.getString("derive_fetchtype"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：非系统预置的衍生指标，不支持取数方式为“系统计算”，请修改。","AgentIndexSaveValidator_16", "macc-iba-opplugin", new Object[0]), rowIndex));
                continue;
            }

            // 取数方式 按取数方式校验
            String fetchType = indexEntryDy.getString("derive_fetchtype");
            // In multi-aspect mode, index-fetch rows are checked through their sub entry and the
            // single source field is cleared; otherwise the single source field must be filled.
            if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
                // 指标取数
                if (mulAspect != null && mulAspect) {
                    validSubDeriveIndex(dataEntity, indexEntryDy, rowIndex);
                    // 指标来源置空
                    indexEntryDy.set("derive_fasindex", null);
                } else {
                    DynamicObject fasIndexDy = indexEntryDy.getDynamicObject("derive_fasindex");
                    if (fasIndexDy == null) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标来源列未填写。","AgentIndexSaveValidator_17", "macc-iba-opplugin", new Object[0]), rowIndex));
                    } else {
                        long fasIndexId = fasIndexDy.getLong("id");
                        String comparisontype = indexEntryDy.getString("comparisontype");

                        if (StringUtils.isEmpty(comparisontype)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标值类型列未填写。","AgentIndexSaveValidator_18", "macc-iba-opplugin", new Object[0]), rowIndex));
                        } else {
                            // Within one record a source index may carry each value type once: two
                            // rows with source 100 and type "x" conflict, while types "x" and "y"
                            // on source 100 do not.
                            List<String> comparisonTypeList = comparisonTypeMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
                            if (comparisonTypeList.contains(comparisontype)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标值类型重复，请修改。","AgentIndexSaveValidator_19", "macc-iba-opplugin", new Object[0]), rowIndex));
                            } else {
                                comparisonTypeList.add(comparisontype);
                                comparisonTypeMap.put(fasIndexId, comparisonTypeList);
                            }
                        }

                    }
                }
            } else if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
                // 系统计算
                DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
                // System-calculated rows take no sub entries, so any that were entered are
                // discarded.
                subDeriveIndexCol.clear();
            }
        }

        // Reported once per record with no row number, for example when only five preset types
        // were present.
        if (!defaultDeriveIndexTypes.isEmpty()) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录：衍生指标有且只能有六种系统预置指标，请修改。","AgentIndexSaveValidator_20", "macc-iba-opplugin", new Object[0])));
        }

    }


    /**
     * 衍生指标 指标取数-多口径子分录校验
     */
    private void validSubDeriveIndex(ExtendedDataEntity dataEntity, DynamicObject indexEntryDy, int rowIndex) {
        // Scene ids here must be unique within the sub entries of this one derived row.
        Set<Long> analysisSceneIds = new HashSet<>(8);// 指标口径 不能重复
        DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
        if (subDeriveIndexCol.isEmpty()) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录不能为空，请修改。","AgentIndexSaveValidator_21", "macc-iba-opplugin", new Object[0]), rowIndex));
            return;
        }
        DynamicObject firstFasIndexDy = null;
        for (int j = 0; j < subDeriveIndexCol.size(); j++) {
            DynamicObject subDeriveIndexDy = subDeriveIndexCol.get(j);
            DynamicObject fasIndexDy = subDeriveIndexDy.getDynamicObject("subderive_fasindex");
            if (fasIndexDy == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源列未填写。","AgentIndexSaveValidator_22", "macc-iba-opplugin", new Object[0]), rowIndex));
                continue;
            }
            // Sub entry 0's source is the unit reference; if it is empty,
            // compareSubDeriveIndexAttr skips every later sub entry.
            if (j == 0) {
                firstFasIndexDy = fasIndexDy;
            } else {
                compareSubDeriveIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
            }

            long fasIndexId = fasIndexDy.getLong("id");
            String comparisontype = subDeriveIndexDy.getString("sub_comparisontype");

            if (StringUtils.isEmpty(comparisontype)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标值类型列未填写。","AgentIndexSaveValidator_23", "macc-iba-opplugin", new Object[0]), rowIndex));
            } else {
                // The list comes from the instance map, so pairs recorded by earlier derived rows
                // of this record are also counted as duplicates.
                List<String> valueList = comparisonTypeMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
                DynamicObjectCollection subDeriveAnalysisScenes = subDeriveIndexDy.getDynamicObjectCollection("subderive_analysisscene");

                if (subDeriveAnalysisScenes != null && !subDeriveAnalysisScenes.isEmpty()) {
                    for (DynamicObject analysisSceneDy : subDeriveAnalysisScenes) {
                        // The key is the value type joined directly to each scene number: type "x"
                        // with scene "S1" gives "xS1", so a source index may repeat a type only on
                        // different scenes.
                        String value = comparisontype + ((DynamicObject) analysisSceneDy.get("fbasedataid")).getString("number");
                        if (valueList.contains(value)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标值类型重复，请修改。","AgentIndexSaveValidator_25", "macc-iba-opplugin", new Object[0]), rowIndex));
                        } else {
                            valueList.add(value);
                            comparisonTypeMap.put(fasIndexId, valueList);
                        }
                    }

                    // A second pass over the same scenes checks scene ids; the first repeat ends
                    // the pass, so it is reported once.
                    for (DynamicObject analysisSceneDy : subDeriveAnalysisScenes) {
                        Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
                        if (analysisSceneIds.contains(analysisSceneId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中指标口径重复，请修改。","AgentIndexSaveValidator_26", "macc-iba-opplugin", new Object[0]), rowIndex));
                            break;
                        }
                        analysisSceneIds.add(analysisSceneId);
                    }
                } else {
                    // Reached only when the value type is filled; an empty type is reported
                    // instead, and scenes are not checked.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中指标口径列未填写。","AgentIndexSaveValidator_24", "macc-iba-opplugin", new Object[0]), rowIndex));
                }
            }
        }
    }


    /**
     * 引用维度分录 校验
     */
    private void validDimEntry(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {

        // Each dimension appears at most once, and exactly one row must be marked organization and
        // one period, each bound to the required source entity.
        DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");

        boolean hadOrgDim = false;
        boolean hadPeriodDim = false;

        Set<Long> dimIdSet = new HashSet<>(8);
        for (int i = 0; i < dimEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject dimEntryDy = dimEntryCol.get(i);

            DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
            String dimNessType = dimEntryDy.getString("dimnesstype");   // 指标必要维度类型
            String dimTotalValue = dimEntryDy.getString("dimtotalvalue");   // 默认成员值

            if (dimensionDy == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度列未填写。","AgentIndexSaveValidator_27", "macc-iba-opplugin", new Object[0]), rowIndex));
            } else {
                Long dimId = dimensionDy.getLong("id");
                // 维度重复性校验
                if (dimIdSet.contains(dimId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度重复，请修改。","AgentIndexSaveValidator_28", "macc-iba-opplugin", new Object[0]), rowIndex));
                } else {
                    // Only first occurrences of a dimension go on to the necessity and
                    // default-member checks.
                    dimIdSet.add(dimId);

                    // 指标必要维度类型 唯一性校验
                    if (AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)) {
                        if (!hadOrgDim) {
                            hadOrgDim = true;
                            // 所选维度对应的维度来源是否为业务单元
                            if (!BOS_ORG.equals(dimensionDy.getString("dimensionsource.number"))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：指标必要维度“组织”对应的维度所绑定的维度来源需是业务单元，请重新选择。","AgentIndexSaveValidator_29", "macc-iba-opplugin", new Object[0]), rowIndex));
                            }
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“组织”，请重新选择。","AgentIndexSaveValidator_30", "macc-iba-opplugin", new Object[0]), rowIndex));
                        }
                    } else if (AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType)) {
                        if (!hadPeriodDim) {
                            hadPeriodDim = true;
                            // 所选维度对应的维度来源是否为分析期间
                            String dimensionsourceNumber = dimensionDy.getString("dimensionsource.number");
                            // Only the second entry of BD_PERIOD is accepted as the period source.
                            if (!BD_PERIOD[1].equals(dimensionsourceNumber)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：模型必要维度“时间/期间”对应维度所绑定的维度来源必须是分析期间，请修改。","AgentIndexSaveValidator_31", "macc-iba-opplugin", new Object[0]), rowIndex));
                            }
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“时间/期间”，请重新选择。","AgentIndexSaveValidator_32", "macc-iba-opplugin", new Object[0]), rowIndex));
                        }
                    }

                    // 默认成员值校验
                    validDimTotalValue(dataEntity, rowIndex, dimNessType, dimTotalValue, dimId);
                }
            }
        }

        // A missing organization or period row ends validation here, so the index match runs only
        // once both exist.
        if (!hadOrgDim) {
            addErrorMessage(dataEntity, ResManager.loadKDString("维度分录需要有1个指标必要维度“组织”。","AgentIndexSaveValidator_33", "macc-iba-opplugin", new Object[0]));
            return;
        }
        if (!hadPeriodDim) {
            addErrorMessage(dataEntity, ResManager.loadKDString("维度分录需要有1个指标必要维度“时间/期间”。","AgentIndexSaveValidator_34", "macc-iba-opplugin", new Object[0]));
            return;
        }

        // 校验维度分录与所选指标的维度是否匹配
        validDimIndexMatch(dataEntity, fasIndexIds);
    }


    /**
     * 默认成员值校验
     *
     * @param dataEntity    当前实体
     * @param rowIndex      维度分录行索引
     * @param dimNessType   维度类型
     * @param dimTotalValue 默认成员值
     * @param dimId         维度Id
     */
    private void validDimTotalValue(ExtendedDataEntity dataEntity, int rowIndex, String dimNessType, String dimTotalValue, Long dimId) {
        // An empty default passes; a default on an organization or period row is reported, but the
        // existence lookup below still runs.
        if (StringUtils.isNotEmpty(dimTotalValue)) {
            // 组织、时间/期间维度不支持默认成员值
            if (DimensionNecessityEnum.ORG.getCode().equals(dimNessType) || DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。","AgentIndexSaveValidator_35", "macc-iba-opplugin", new Object[0])));
            }
            // The lookup applies only when the dimension record exists and its type is
            // database-backed; for other types any default text is accepted.
            Dimension dimension = new Dimension(dimId);
            DynamicObject dimensionDy = dimension.getDimensionDy();
            boolean dataBaseType = dimension.getDimensionType().isDataBaseType();
            if (dimensionDy != null && dataBaseType) {
                // 判断对应的维度成员值是否存在
                DynamicObject dimMemberDy = BusinessDataServiceHelper.loadSingleFromCache(dimension.getSrcEntityNum(), new QFilter("id", "=", dimension.parseDimPKValue(dimTotalValue)).and(dimension.buildTypeQFilter()).toArray());
                if (dimMemberDy == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：默认成员值不正确，请修改。","AgentIndexSaveValidator_36", "macc-iba-opplugin", new Object[0]), rowIndex));
                }

            }
        }

    }

    /**
     * Allowed dimensions are the database-type dimensions that every referenced index shares:
     * indices with {1,2,3} and {2,3,4} allow only 2 and 3. The method returns at once when no
     * index id was collected.
     */
    private void validDimIndexMatch(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
        if (CollectionUtils.isEmpty(fasIndexIds)) {
            return;
        }
        Long fasIndexOrgDimId = null, fasIndexPeriodDimId = null;
        Set<Long> indexCommDimIds = null;
        Set<FAFIndex> fasIndexSet = fasIndexIds.stream().map(fasIndexId -> FAFIndexDynamicObject.create(fasIndexId).getRoot()).collect(Collectors.toSet());
        for (FAFIndex fasIndex : fasIndexSet) {
            Set<Long> dimIds = fasIndex.getDimensions().stream()
                    .filter(dy -> {
                        FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
                        return dimensionType.isDataBaseType();
                    })
                    .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            // The first index's set seeds the intersection, and retainAll narrows it in place.
            if (indexCommDimIds == null) {
                indexCommDimIds = dimIds;
            } else {
                indexCommDimIds.retainAll(dimIds);
            }

            // Tracks the organization dimension common to all indices; once two differ the value
            // becomes -1, and later comparisons also differ and keep it at -1.
            if (fasIndexOrgDimId == null) {
                fasIndexOrgDimId = fasIndex.getDimensionOrg().getLong("id");
            } else if (!fasIndexOrgDimId.equals(fasIndex.getDimensionOrg().getLong("id"))) {
                fasIndexOrgDimId = -1L;
            }

            // The period dimension is tracked the same way, with -1 marking disagreement.
            if (fasIndexPeriodDimId == null) {
                fasIndexPeriodDimId = fasIndex.getDimensionPeriod().getLong("id");
            } else if (!fasIndexPeriodDimId.equals(fasIndex.getDimensionPeriod().getLong("id"))) {
                fasIndexPeriodDimId = -1L;
            }
        }

        // 校验维度是否在范围内
        DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");
        for (int i = 0; i < dimEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject dimEntryDy = dimEntryCol.get(i);
            DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
            // Rows with an empty dimension were reported in validDimEntry and are skipped here.
            if (dimensionDy != null) {
                Long dimId = dimensionDy.getLong("id");
                if (!indexCommDimIds.contains(dimId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度不在指标的可选维度范围内，请修改。","AgentIndexSaveValidator_37", "macc-iba-opplugin", new Object[0]), rowIndex));
                }
                String dimNessType = dimEntryDy.getString("dimnesstype");   // 指标必要维度类型
                if (AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)) {
                    // Compares against the agreed id, which is -1 when the referenced indices
                    // disagree on their organization dimension.
                    if (!dimId.equals(fasIndexOrgDimId)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。","AgentIndexSaveValidator_38", "macc-iba-opplugin", new Object[0]), rowIndex));
                    }
                } else if (AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType)) {
                    if (!dimId.equals(fasIndexPeriodDimId)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。","AgentIndexSaveValidator_38", "macc-iba-opplugin", new Object[0]), rowIndex));
                    }
                }
            }
        }
    }


    /**
     * 对比指标分录中 各行指标的单位类型与单位是否与第1行一致
     */
    private void compareFasIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left, DynamicObject right, int rowIndex) {
        // A null reference means the first row had no index, so nothing is compared; unit category
        // is checked first and the unit only when it matches, giving at most one error per row.
        if (left == null) {
            return;
        }
        if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位类型与第1行指标不一致，请修改。","AgentIndexSaveValidator_39", "macc-iba-opplugin", new Object[0]), rowIndex));
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位与第1行指标不一致，请修改。","AgentIndexSaveValidator_40", "macc-iba-opplugin", new Object[0]), rowIndex));
        }
    }


    /**
     * 对比衍生指标-多口径子分录中 各行指标来源的单位类型与单位是否一致
     */
    private void compareSubDeriveIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left, DynamicObject right, int rowIndex) {
        // Same rule as compareFasIndexAttr, applied to the sources of one derived row's sub
        // entries, with messages that name that derived row.
        if (left == null) {
            return;
        }
        if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位类型不一致，请修改。","AgentIndexSaveValidator_41", "macc-iba-opplugin", new Object[0]), rowIndex));
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位不一致，请修改。","AgentIndexSaveValidator_42", "macc-iba-opplugin", new Object[0]), rowIndex));
        }
    }

    /**
     * 加载其他语义指标(含衍生指标)的编号与名称、利润五率子标签，以及分析场景名称
     */
    private void loadAllIndexNumberName() {
        // Ids of records in this batch that are already stored are excluded, so an edited record
        // does not clash with its own saved number, name or subtag; records without an id (null or
        // 0) are skipped.
        List<Long> currentIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long id = (Long) dataEntity.getBillPkId();
            if (id != null && id != 0) {
                currentIds.add(id);
            }
        }
        String opfrTagId = String.valueOf(TagVectorEnum.ONE_PROFIT_AND_FIVE_RATES.getId()); // 利润五率标签vector

        QFilter idQFilter = new QFilter("id", "not in", currentIds);
        // Selecting derived entry fields yields one result row per derived entry, repeating the
        // header values; the sets absorb the repeats.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryIndexNumberName", "iba_agentindex",
                "number,name,tag,subtag,entryentity.deriveindex,entryentity.deriveindexname", idQFilter.toArray(), null)) {
            for (Row row : dataSet) {
                indexNumberSet.add(row.getString("number"));
                indexNumberSet.add(row.getString("entryentity.deriveindex"));
                indexNameSet.add(row.getString("name"));
                indexNameSet.add(row.getString("entryentity.deriveindexname"));

                String tag = row.getString("tag");
                if (StringUtils.isNotEmpty(tag) && Arrays.asList(tag.split(",")).contains(opfrTagId)) {
                    String subTag = row.getString("subtag");
                    if (StringUtils.isNotEmpty(subTag)) {
                        // When two stored indicators share a subtag, the one read later overwrites
                        // the earlier number in the map.
                        opfrIndexCodeMap.put(subTag, row.getString("number"));
                    }
                }
            }
        }
        // All analysis scene names are loaded without a filter, because an indicator name may not
        // match any of them.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAnalysisSceneName", "iba_agent_anascene",
                "name", null, null)) {
            for (Row row : dataSet) {
                analysisSceneNameSet.add(row.getString("name"));
            }
        }
    }

}
