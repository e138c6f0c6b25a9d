/*
 * Checks an analysis model before it is saved and collects problems through addErrorMessage
 * instead of stopping at the first one. validate refuses more than one entity and then makes three
 * passes over each entity. validateEntry checks the required dimensions, their sources and types,
 * duplicate rows and what calculated measures refer to. validateSystemSource reports the
 * dimensions that ModelFieldsValidator finds in both the dimension and measure entries. validHead
 * checks the database type against the period dimension and requires a field on some dimension
 * rows.
 */
package kd.macc.iba.system;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.system.ModelFieldsValidator;

/**
 * 分析模型保存校验器
 **/
public class IBAAnalysisModelSaveValidator extends AbstractValidator {
    private static final String BOS_ORG = "bos_org";
    private static final String PA_ACCOUNT = "pa_account";
    private static final String BD_ACCOUNTVIEW = "bd_accountview";
    /**
     * Index 0 only sets verifyPeriodType in validateEntry; index 1 is the only source accepted for
     * the required "时间/期间" dimension.
     */
    private static final String[] BD_PERIOD = {"bd_period",  "iba_analysisperiod"};

    @Override
    public void validate() {
        try {
            // More than one entity is refused by an exception, not by an error message.
            if (dataEntities.length > 1){
                throw new KDBizException("not support save multi object.");
            }
            for(ExtendedDataEntity dataEntity : this.dataEntities) {
                validateEntry(dataEntity);
                validateSystemSource(dataEntity);
                validHead(dataEntity);
            }
        }
        catch (Exception exception){
            // Any exception, this one included, is converted by FAFUtils.bizExption and thrown, so
            // checking stops for every entity.
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validHead(ExtendedDataEntity dataEntity) {
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(dataEntity.getDataEntity());
        // getPeriodField may hold no dimension object; the null check below then skips the
        // ClickHouse rule.
        DynamicObject periodField = dynamic.getPeriodField().getDynamic();
        /*
        数据库类型为ClickHouse时，时间/期间维度的维度类型不支持时间类型.
         */
        if (periodField != null
                && DataBaseType.ClickHouse.eq(dynamic.getDataBaseType())
                && FAFDimensionTypeEnum.DATE.eq(periodField.getString("dimensiontype"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。","IBAAnalysisModelSaveValidator_0","macc-iba-opplugin"));
        }
        //数据库维度、辅助资料维度在分录中的字段是必录的
        DynamicObjectCollection dEntry = dynamic.getDimensionEntry();
        // i is 0-based, so the message shows i + 1; for example, a blank field_number_tag on the
        // third row is reported as row 3.
        for (int i = 0; i < dEntry.size(); i++) {
            DynamicObject entry = dEntry.get(i);
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension != null){
                String dimensionType = dimension.getString("dimensiontype");
                // Only rows whose dimension is of the DATABASE scene or of ASSISTANTDATA type need
                // field_number_tag; rows with no dimension are skipped.
                if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
                        || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType) ) {
                    String fieldNumber = entry.getString("field_number_tag");
                    if (StringUtils.isBlank(fieldNumber)) {
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("维度分录，第%d行请选择字段。","IBAAnalysisModelSaveValidator_1","macc-iba-opplugin" ),(i + 1)));
                    }
                }
            }
        }

    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection dimensionEntry = (DynamicObjectCollection)dataEntity.getValue("dimension_entry");
        // Holds the primary keys of every dimension and of every non-calculated measure; the
        // calculated-measure check looks up its references here.
        Set<Long> dimeAndMeasureSet = new HashSet<>(10);
        // periodIndex and subjectIndex keep the 1-based rows of the required period and account
        // dimensions for the two messages at the end of the method.
        Integer periodIndex = null;
        Integer subjectIndex = null;
        boolean verifyPeriodType = false;
        boolean accountTypeNess = false;
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            int rowIndex = 1;
            // Each flag starts true, meaning the required dimension is missing, and is cleared
            // when a row with that necessity appears; an empty or absent dimension entry skips all
            // of these checks.
            boolean entityNess = true;
            boolean periodNess = true;
            boolean subjectNess = true;
            boolean analysisNess = true;
            Set<String> dimensionNumbers = new HashSet<>(dimensionEntry.size());
            for (DynamicObject dimEntry : dimensionEntry) {
                String necessityDim = dimEntry.getString("necessity_dim");
                // The dimension is rebuilt from dimension_id, so every check below reads that
                // object rather than the row's own dimension field.
                Dimension dimension = Dimension.create(dimEntry.get("dimension_id"));
                DynamicObject dim = dimension.getDynamic();
                dimeAndMeasureSet.add((Long) dim.getPkValue());
                // 一个维度只能存在于维度分录中的一行，不允许出现重复的维度
                dimensionNumbers.add(dim.getString("number"));
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    if (!BOS_ORG.equals(dim.getString("dimensionsource.number"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。","IBAAnalysisModelSaveValidator_2","macc-iba-opplugin"), rowIndex));
                    }
                    // An org row clears the requirement even when its source is wrong; the wrong
                    // source is reported on its own.
                    entityNess = false;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodIndex = rowIndex;
                    String dimensionsourceNumber = dim.getString("dimensionsource.number");
                    String dimensionType = dim.getString("dimensiontype");
                    if (!BD_PERIOD[1].equals(dimensionsourceNumber)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：模型必要维度“时间/期间”对应维度所绑定的维度来源必须是分析期间。","IBAAnalysisModelSaveValidator_19","macc-iba-opplugin"), rowIndex));
                        // A wrong source drops periodIndex, so the period-type message at the end
                        // cannot be raised for this row.
                        periodIndex = null;
                    }

                    // A period dimension of DATE type also clears subjectNess, so the account
                    // dimension is then no longer required.
                    if (FAFDimensionTypeEnum.DATE == FAFDimensionTypeEnum.getEnum(dimensionType)) {
                        subjectNess = false;
                    }
                    // True only when the source is BD_PERIOD[0] and the dimension has no group; a
                    // later period row overwrites the value.
                    verifyPeriodType = BD_PERIOD[0].equals(dimensionsourceNumber) && dim.get("group") == null;
                    periodNess = false;
                    // One period row satisfies both the "时间/期间" and the "分析期间" requirement.
                    analysisNess = false;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    subjectIndex = rowIndex;
                    subjectNess = false;
                    if(FAFDimensionTypeEnum.DATE.eq(dim.getString( "dimensiontype"))){
                        addErrorMessage(dataEntity, ResManager.loadKDString("必要维度“会计科目”的维度类型不能为“时间维度”。","IBAAnalysisModelSaveValidator_4","macc-iba-opplugin"));

                    }
                    String dimEntityNumber = dim.getString( "dimensionsource.number");
                    // An account dimension from bd_accountview or pa_account with no group sets
                    // accountTypeNess for the message at the end.
                    if ((BD_ACCOUNTVIEW.equals(dimEntityNumber) || PA_ACCOUNT.equals(dimEntityNumber)) && dim.get("group") == null) {
                        accountTypeNess = true;
                    }
                }
                rowIndex++;
            }
            // Duplicates are found by count: numbers A, B, A give a set of size 2 against 3 rows,
            // which raises the error.
            if (dimensionNumbers.size() != dimensionEntry.size()){
                addErrorMessage(dataEntity, ResManager.loadKDString("维度分录中不允许存在重复的数据。","IBAAnalysisModelSaveValidator_5","macc-iba-opplugin" ));
            }
            if (entityNess) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“组织”。","IBAAnalysisModelSaveValidator_6","macc-iba-opplugin"));
            }

            if (periodNess) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请在“维度”中选择：模型必要维度“时间/期间”。","IBAAnalysisModelSaveValidator_7","macc-iba-opplugin"));
            }

            if (subjectNess) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“会计科目”。","IBAAnalysisModelSaveValidator_8","macc-iba-opplugin"));
            }

            if (analysisNess) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“分析期间”。","IBAAnalysisModelSaveValidator_18","macc-iba-opplugin"));
            }
        }

        DynamicObjectCollection measureEntry = (DynamicObjectCollection)dataEntity.getValue("measure_entry");
        if (measureEntry != null && !measureEntry.isEmpty()) {
            Set<String> measureNumbers = new HashSet<>(measureEntry.size());
            // This first pass must finish before the second one, so each calculated measure is
            // checked against every dimension and plain measure in the model.
            for (DynamicObject meaEntry : measureEntry) {
                DynamicObject measure = meaEntry.getDynamicObject("measure");
                measureNumbers.add(measure.getString("number"));
                // 计算型度量不计入
                if ("2".equals( measure.getString("measuretype"))) {
                    continue;
                }
                // Only non-calculated measures reach this line, so a calculated measure that
                // refers to another calculated measure always gets a tip asking for the
                // calculation measure.
                dimeAndMeasureSet.add((Long) measure.getPkValue());
            }
            int rowIndex = 1;
            for (DynamicObject meaEntry : measureEntry) {
                String tip = null;
                // As with dimensions, each measure is rebuilt from measure_id before it is
                // checked.
                Measure measureMea = Measure.create(meaEntry.get("measure_id"));
                DynamicObject measure = measureMea.getDynamic();
                if("2".equals(measure.getString( "measuretype"))){
                    DynamicObject measureCal = measure.getDynamicObject("measure");
                    DynamicObject dimensionCal = measure.getDynamicObject("dimension");
                    // The aggregation dimension and the calculation measure must both be set; if
                    // either is missing, no lookup is made.
                    if (measureCal == null || dimensionCal == null){
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行度量分录：计算型维度的聚合维度和计算度量不能为空。","IBAAnalysisModelSaveValidator_13","macc-iba-opplugin" ),rowIndex));
                    }else {
                        boolean dimeAndMeasureContainDimension = dimeAndMeasureSet.contains(dimensionCal.getPkValue());
                        boolean dimeAndMeasureContainMeasure = dimeAndMeasureSet.contains(measureCal.getPkValue());
                        // The tip names what the key set lacks. For example, a dimension that is
                        // found with a measure that is not gives the calculation-measure tip; when
                        // both are found, tip stays null and no error is added.
                        if ( !dimeAndMeasureContainDimension && !dimeAndMeasureContainMeasure){
                            tip = ResManager.loadKDString("聚合维度和计算度量添加到维度分录和度量分录中","IBAAnalysisModelSaveValidator_9","macc-iba-opplugin" );
                        }
                        else if (!dimeAndMeasureContainDimension){
                            tip = ResManager.loadKDString("聚合维度添加到维度分录中","IBAAnalysisModelSaveValidator_10","macc-iba-opplugin" );
                        }
                        else if ( !dimeAndMeasureContainMeasure){
                            tip = ResManager.loadKDString("计算度量添加到度量分录中","IBAAnalysisModelSaveValidator_11","macc-iba-opplugin" );
                        }
                        if (StringUtils.isNotEmpty(tip)){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行度量分录：请将该计算型度量中的%s。","IBAAnalysisModelSaveValidator_12","macc-iba-opplugin" ),rowIndex,tip));
                        }
                    }

                }
                rowIndex++;
            }
            // Measure duplicates are counted the same way as dimensions, calculated measures
            // included.
            if (measureNumbers.size() != measureEntry.size()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("度量分录中不允许存在重复的数据。","IBAAnalysisModelSaveValidator_14","macc-iba-opplugin"));
            }
        }

        // These two checks sit outside both entry blocks, but only the dimension loop sets their
        // flags and indexes.
        if (verifyPeriodType && periodIndex != null){
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为“期间类型”。","IBAAnalysisModelSaveValidator_15","macc-iba-opplugin"), periodIndex));
        }

        if (accountTypeNess && subjectIndex != null){
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为“科目表”。","IBAAnalysisModelSaveValidator_16","macc-iba-opplugin"), subjectIndex));
        }
    }

    private void validateSystemSource(ExtendedDataEntity dataEntity) {
        // ModelFieldsValidator gets the analysis system id and both entries from the data entity,
        // and each string it returns goes into its own error message.
        ModelFieldsValidator validator = new ModelFieldsValidator(dataEntity.getValue("analysis_system_id"));
        validator.setDimensionEntry(dataEntity.getDataEntity().getDynamicObjectCollection("dimension_entry"));
        validator.setMeasureEntry(dataEntity.getDataEntity().getDynamicObjectCollection("measure_entry"));
        List<String> dimensionNames = validator.validImportDimAndMeasure();
        for (String dimensionName : dimensionNames) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度“%s”不允许在同一分析模型的维度和度量中同时存在，请重新选择。","IBAAnalysisModelSaveValidator_17","macc-iba-opplugin"), dimensionName));
        }
    }
}
