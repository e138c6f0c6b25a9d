/*
 * Checks a data-sync schema before it is saved. For each entity it checks the dimension mapping
 * rows, then the measure mapping rows, then that the data source and the analysis model come from
 * the same import system and module. Problems are added as error messages rather than stopping, so
 * one entity can report several. An exception in any check is logged and its message is recorded,
 * and the checks after it are skipped for that entity. The dimension check builds a sync schema
 * from the entity to learn the organization and period fields, the data source type and which
 * source dimensions the mappings use.
 */
package kd.macc.iba.system.validate;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.enums.SelectTypeEnum;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;
import kd.macc.iba.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.iba.faf.model.impl.DataSourceConfigModel;
import kd.macc.iba.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.iba.faf.olap.driver.epm.EpmOlapRequestParam;

public class IBASyncDataSchemaSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, so a failure in one does not stop the others from
        // being checked.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                // 维度数据源映射相关验证
                validateDimensionEntry(dataEntity);
                // 度量数据源映射相关验证
                validateMeasureEntry(dataEntity);
                // 导入来源系统必须保持一致
                validateSystemSource(dataEntity);
            } catch (Exception ex) {
                // The logger gets the full stack trace, while the user only sees the exception
                // message as an ordinary validation error.
                LogFactory.getLog(IBASyncDataSchemaSaveValidator.class).error("faf.exception.save", ex);
                addErrorMessage(dataEntity, ex.getMessage());
            }
        }
    }

    /**
     * Only BCM and EPM data sources are compared with the model. Every other source type returns
     * before the analysis model is read.
     */
    private void validateSystemSource(ExtendedDataEntity dataEntity) {
        DynamicObject dataSource = (DynamicObject) dataEntity.getValue("datasource");
        // The datasource reference is read without a null check, and its id is used to load the
        // full data source configuration.
        DataSourceConfigModel dataSourceConfigModel = FAFDataSourceConfigHelper.getDataSource(dataSource.getLong("id"));
        DataSourceTypeEnum dataSourceTypeEnum = dataSourceConfigModel.getDataSourceTypeEnum();
        Long dataSourceModelId;
        ImportSystemSourceTypeEnum dataSourceSystemSourceTypeEnum;
        switch (dataSourceTypeEnum) {
            case BCM:
                // The OLAP request parameter is cast to the type that matches the case, which
                // gives access to the module id.
                BcmOlapRequestParam bcmOlapRequestParam = (BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = bcmOlapRequestParam.getModuleId();
                dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.BCM;
                break;
            case EPM:
                EpmOlapRequestParam epmOlapRequestParam = (EpmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = epmOlapRequestParam.getModuleId();
                dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.EPM;
                break;
            default:
                return;
        }

        // In the tuple, item1 is the model's import system type and item2 is its module id. A null
        // tuple means nothing is compared.
        long currentAnaSystemModelId = ((DynamicObject) dataEntity.getValue("analysismodel")).getLong("id");
        Tuple<ImportSystemSourceTypeEnum, Long> modelSystemSourceInfo = FAFAnalysisModelHelper.getModelSystemSourceInfo(currentAnaSystemModelId);
        if (modelSystemSourceInfo != null) {
            // A type mismatch and a module mismatch are checked separately, so both errors can
            // appear for the same entity.
            if (dataSourceSystemSourceTypeEnum != modelSystemSourceInfo.item1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "IBASyncDataSchemaSaveValidator_0", "macc-iba-opplugin"));
            }
            // A module id of zero on either side counts as unset and skips the comparison. For
            // example, 5 against 0 passes, and 5 against 7 reports the second error.
            if (dataSourceModelId != 0 && modelSystemSourceInfo.item2 != 0) {
                if (!dataSourceModelId.equals(modelSystemSourceInfo.item2)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。", "IBASyncDataSchemaSaveValidator_1", "macc-iba-opplugin"));
                }
            }
        }

    }

    /**
     * Runs two passes over the measure rows. The first pass only sets flags for the whole entry,
     * and the second checks each row against those flags.
     */
    private void validateMeasureEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("measuremapentry");
        if (entityEntry == null || entityEntry.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("度量映射内容为空，请录入。", "IBASyncDataSchemaSaveValidator_2", "macc-iba-opplugin"));
        } else {
            // existNotEmptySelectType requires at least one row with a value type.
            // existCol2RowSelectType limits what the other rows may use.
            boolean existNotEmptySelectType = false;
            boolean existCol2RowSelectType = false;
            for (DynamicObject entry : entityEntry) {
                String selectType = entry.getString("selecttype");
                if (StringUtils.isNotEmpty(selectType)) {
                    existNotEmptySelectType = true;
                }
                if (SelectTypeEnum.COL2ROW.getCode().equals(selectType)) {
                    existCol2RowSelectType = true;
                }
            }

            // For example, three rows that all have a blank value type give this single error, and
            // the second pass then skips every row.
            if (!existNotEmptySelectType) {
                addErrorMessage(dataEntity, ResManager.loadKDString("度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入。", "IBASyncDataSchemaSaveValidator_3", "macc-iba-opplugin"));
            }

            // Rows with a blank value type are ignored here; they only matter through the flag
            // checked above.
            for (int index = 0; index < entityEntry.size(); index++) {
                String message;
                DynamicObject row = entityEntry.get(index);
                String selectType = row.getString("selecttype");
                if (StringUtils.isEmpty(selectType)) {
                    continue;
                }
                // This returns on the first row that breaks the column-to-row rule. Later rows are
                // then not checked for empty mapping fields, and the rule is reported only once.
                // For example, rows COL2ROW then MEASUREFIELD give this error at the second row
                // and stop.
                if (existCol2RowSelectType && !SelectTypeEnum.COL2ROW.getCode().equals(selectType) && !SelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。", "IBASyncDataSchemaSaveValidator_4", "macc-iba-opplugin"));
                    return;
                }
                SelectTypeEnum selectTypeEnum = SelectTypeEnum.getEnum(selectType);
                // mappingStr starts empty, so a code that reaches the default branch always
                // reports its message.
                String mappingStr = "";
                switch (selectTypeEnum) {
                    case MEASUREFIELD:
                        mappingStr = row.getString("measurefield");
                        // index + 1 turns the zero-based loop index into the row number the user
                        // sees.
                        message = String.format(ResManager.loadKDString("请填写“度量映射”第%d行：“数据源度量”。", "IBASyncDataSchemaSaveValidator_5", "macc-iba-opplugin"), index + 1);
                        break;
                    case CONSTANT:
                        mappingStr = row.getString("measuredefaultvalue");
                        message = String.format(ResManager.loadKDString("请填写“度量映射”第%d行：“常量”。", "IBASyncDataSchemaSaveValidator_6", "macc-iba-opplugin"), index + 1);
                        break;
                    case CONDITION:
                        mappingStr = row.getString("condition_tag");
                        message = String.format(ResManager.loadKDString("第%d行度量映射：条件取值不能为空，请录入。", "IBASyncDataSchemaSaveValidator_7", "macc-iba-opplugin"), index + 1);
                        break;
                    case DIMMEASUREFIELD:
                        mappingStr = row.getString("dimmeasurefield");
                        message = String.format(ResManager.loadKDString("第%d行度量映射：数据源维度不能为空，请录入。", "IBASyncDataSchemaSaveValidator_8", "macc-iba-opplugin"), index + 1);
                        break;
                    case COL2ROW:
                        mappingStr = row.getString("col2rowtxt");
                        message = String.format(ResManager.loadKDString("第%d行度量映射：列转行不能为空，请录入。", "IBASyncDataSchemaSaveValidator_9", "macc-iba-opplugin"), index + 1);
                        break;
                    default:
                        message = "no define measure selecttype.";
                        break;
                }
                // Each value type has its own field that must be filled; an empty one reports that
                // row's message.
                if (StringUtils.isEmpty(mappingStr)) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * Org and period dimensions are checked by data source type. Other rows are only checked for a
     * missing mapping relation. Every row then gets the MAPPING_DIM check and the check for
     * dimensions used as mapping sources.
     */
    private void validateDimensionEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("dimensionmapentry");
        if (entityEntry == null || entityEntry.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("维度映射内容不能为空，请录入。", "IBASyncDataSchemaSaveValidator_10", "macc-iba-opplugin"));
        } else {
            // The schema is built from the underlying data entity of the entity being saved. It
            // supplies the data source type, the target model's org and period fields, and the ids
            // of the source dimensions that mappings refer to.
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(dataEntity.getDataEntity());
            DataSource dataSource = syncSchema.getDataSource();
            DataSyncModel syncModel = syncSchema.getSyncModel();
            Set<Long> allMappingSourceDimension = syncSchema.getAllMappingSourceDimension();

            // A one-based row counter for messages, increased at the end of every pass through the
            // loop.
            int rowIndex = 1;
            for (DynamicObject row : entityEntry) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                String dimensionSelectType = row.getString("dimensionselecttype");
                // dimPk is a boxed Long compared with Objects.equals. A match needs the model's id
                // to be a Long of equal value.
                Object dimPk = dimension.getLong("id");
                // 组织、期间维度按数据源类型校验
                if (Objects.equals(dimPk, syncModel.getOrgField().get("id")) || Objects.equals(dimPk, syncModel.getPeriodField().get("id"))) {
                    switch (dataSource.getType()) {
                        case BCM:
                        case EPM:
                        case GLBALANCE:
                            // For these source types, either a data source dimension or a mapping
                            // relation is enough. The row fails only when both are missing.
                            if (StringUtils.isEmpty(row.getString("dimensionfield")) && row.getString("mappingrelationship") == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的“数据源维度”和“映射关系”不能全部为空。", "IBASyncDataSchemaSaveValidator_11", "macc-iba-opplugin"), dimension.getString("name")));
                            }
                            break;
                        case TEMPPORARY:
                            // For temporary sources the value type decides what is required. A
                            // source dimension needs dimensionfield, a mapping needs
                            // mappingrelationship, and any other type is rejected.
                            if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
                                if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的数据源维度不允许为空。", "IBASyncDataSchemaSaveValidator_12", "macc-iba-opplugin"), dimension.getString("name")));
                                }
                                break;
                            }
                            if (DimensionSelectTypeEnum.MAPPING.getCode().equals(dimensionSelectType)) {
                                Object object = row.get("mappingrelationship");
                                if (object == null) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%d行：“映射关系”。", "IBASyncDataSchemaSaveValidator_13", "macc-iba-opplugin"), rowIndex));
                                }
                                break;
                            }

                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的“数据源维度”不支持当前取值类型。", "IBASyncDataSchemaSaveValidator_14", "macc-iba-opplugin"), dimension.getString("name")));
                            break;
                        case INV_PERIODBALANCE:
                            // For an inventory period balance source, the period dimension needs
                            // nothing, so no error is raised for it here.
                            if (Objects.equals(dimPk, syncModel.getPeriodField().get("id"))) {
                                break;
                            }
                            // the organization dimension falls through to the default check
                        default:
                            // Any other source type requires the data source dimension field on
                            // org and period rows, whatever the value type.
                            if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的数据源维度不允许为空。", "IBASyncDataSchemaSaveValidator_12", "macc-iba-opplugin"), dimension.getString("name")));
                            }
                            break;
                    }
                } else if (StringUtils.isNotEmpty(dimensionSelectType)
                        && DimensionSelectTypeEnum.getEnumByCode(dimensionSelectType) == DimensionSelectTypeEnum.MAPPING
                        && row.getDynamicObject("mappingrelationship") == null) {
                    // Outside org and period, only rows whose value type is mapping must carry a
                    // mapping relation object.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%d行：“映射关系”。", "IBASyncDataSchemaSaveValidator_13", "macc-iba-opplugin"), rowIndex));
                }

                // This check also applies to org and period rows, so such a row can get errors
                // from both places.
                if (DimensionSelectTypeEnum.MAPPING_DIM.getCode().equals(dimensionSelectType)) {
                    if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%s行：“数据源维度”。", "IBASyncDataSchemaSaveValidator_15", "macc-iba-opplugin"), rowIndex));
                    }
                }

                // A dimension that other mappings use as a source must have a value type, and that
                // type cannot be constant. A source dimension type also needs dimensionfield. For
                // example, a referenced row with a blank type gets the blank-type error.
                if (allMappingSourceDimension.contains(dimPk)) {
                    if (StringUtils.isEmpty(dimensionSelectType)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“取值类型”不允许为空。", "IBASyncDataSchemaSaveValidator_16", "macc-iba-opplugin"), rowIndex));
                    }
                    if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(dimensionSelectType)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“取值类型”不允许为常量。", "IBASyncDataSchemaSaveValidator_17", "macc-iba-opplugin"), rowIndex));
                    }
                    if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
                        if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“数据源维度”不允许为空。", "IBASyncDataSchemaSaveValidator_18", "macc-iba-opplugin"), rowIndex));
                        }
                    }
                }
                // The counter increases for every row, including rows that had errors, so row
                // numbers match the entry order.
                rowIndex++;
            }
        }
    }
}
