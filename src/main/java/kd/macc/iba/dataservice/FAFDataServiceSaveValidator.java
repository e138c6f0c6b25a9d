/*
 * Checks a data service record before an operation runs, in two stages that share one DataSet
 * closed in the finally block. First it checks that the period dimension is constrained when
 * comparison codes are chosen, and that each row of the field, group, filter and sort tabs is
 * either fully blank or filled as required. Bad tab rows are gathered into one combined message,
 * and that message ends the check. Only for the save and datasearch operations does it then query
 * real rows and try converting each configured field to its target type, stopping at the first
 * failure.
 */
package kd.macc.iba.dataservice;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.macc.iba.enums.DataServiceTypeEnum;

/**
 * 校验数据服务保存
 */
public class FAFDataServiceSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(FAFDataServiceSaveValidator.class);

    /**
     * Each entity is checked on its own, so errors on one record never stop the check of the next.
     */
    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            // 校验各分录
            this.validateEntry(dataEntity);

        }

    }

    /**
     * Reports problems through addErrorMessage, and returns early once a message makes later
     * stages pointless. Any unexpected exception, including the one thrown when the dimension
     * settings cannot be filled, is logged and rethrown as a KDBizException with the same message.
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {

        // Declared outside the try so the finally block can close whatever query was opened, on
        // every return and exception path.
        DataSet dataSet = null;
        try {
            String operateKey = this.getOperateKey();
            // 获取实体对象
            DynamicObject newEntity = dataEntity.getDataEntity();

            // 计算同比/环比时，必须限定期间维度的值
            String dataSource = newEntity.getString("datasource");
            String comparisonTypes = newEntity.getString("comparisontypes");
            // Only data source "1" with any of the codes "01" through "06" in comparisontypes
            // needs this check; other sources skip it.
            if ("1".equals(dataSource) && (comparisonTypes.contains("01") || comparisonTypes.contains("02")
                    || comparisonTypes.contains("03") || comparisonTypes.contains("04") || comparisonTypes.contains("05")
                    || comparisonTypes.contains("06"))) {
                // 期间维度必须同时出现在字段分录和过滤分录中
                // 字段分录编码集合
                Set<String> fieldNumberSet = newEntity.getDynamicObjectCollection("entry_field").stream()
                        .map(x -> x.getString("fieldnumber")).collect(Collectors.toSet());
                // 过滤分录维度id集合
                Set<Long> filterDimensionIds = newEntity.getDynamicObjectCollection("entry_filter").stream()
                        .map(x -> x.getLong("dimension.id")).collect(Collectors.toSet());
                // The period dimension must appear in both tabs, matched by number among field
                // rows and by id among filter rows. If it is listed as a field but has no filter
                // row, the error is added. This error does not return, so the tab checks still
                // run.
                if (!fieldNumberSet.contains(newEntity.getString("necessityperiod.number"))
                        || !filterDimensionIds.contains(newEntity.getLong("necessityperiod.id"))) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("计算同比/环比时，必须限定“%s”的值。", "FAFDataServiceSaveValidator_0",
                                    "macc-iba-opplugin", new Object[0]),
                            newEntity.getString("necessityperiod.name")));
                }
            }

            // 查询条件字段页签:字段、字段名称、数据类型 全部为空，或字段与数据类型都不为空
            DynamicObjectCollection entryFieldCollection = newEntity.getDynamicObjectCollection("entry_field");
            // Collects one label per bad row, each followed by "、". Two bad field rows and one bad
            // sort row give "“字段”、“字段”、“排序”、"; the final separator is cut off at the end.
            StringBuilder tips = new StringBuilder();
            // A field row passes if fieldname, displayname and datatype are all blank, or if
            // fieldname and datatype are both set. A row with only displayname filled, or a
            // fieldname with no datatype, is flagged.
            for (DynamicObject entry : entryFieldCollection) {
                if ((StringUtils.isBlank(entry.getString("fieldname")) && StringUtils.isBlank(entry.getString("displayname"))
                        && StringUtils.isBlank(entry.getString("datatype")))) {
                    continue;
                }
                // 字段不为空时，对应数据类型也不为空
                if (!StringUtils.isBlank(entry.getString("fieldname")) && !StringUtils.isBlank(entry.getString("datatype"))) {
                    continue;
                }
                tips.append(ResManager.loadKDString("“字段”", "FAFDataServiceSaveValidator_1", "macc-iba-opplugin", new Object[0]))
                        .append("、");
            }

            // 查询条件分组页签:分组字段、效果、聚合类型 全部为空，或分组字段与效果都不为空
            if ("0".equals(dataSource) || "2".equals(dataSource)) {
                DynamicObjectCollection groupCollection = newEntity.getDynamicObjectCollection("entry_group");
                for (DynamicObject entry : groupCollection) {
                    if ((StringUtils.isBlank(entry.getString("groupfield")) && StringUtils.isBlank(entry.getString("effect"))
                            && StringUtils.isBlank(entry.getString("aggregatetype")))) {
                        continue;
                    }
                    // 分组字段不为空时，对应效果也不为空;效果为"1"时，聚合类型也不为空
                    if (!StringUtils.isBlank(entry.getString("groupfield")) && !StringUtils.isBlank(entry.getString("effect"))
                            && (!"1".equals(entry.getString("effect")) || !StringUtils.isBlank(entry.getString("aggregatetype")))) {
                        continue;
                    }
                    tips.append(ResManager.loadKDString("“分组”", "FAFDataServiceSaveValidator_2", "macc-iba-opplugin", new Object[0]))
                            .append("、");
                }
            }

            // 查询条件过滤页签：维度、比较类型、比较值 全部为空，或维度与比较类型都不为空
            if ("1".equals(dataSource)) {
                DynamicObjectCollection filterCollection = newEntity.getDynamicObjectCollection("entry_filter");
                for (DynamicObject entry : filterCollection) {
                    // A filter row counts as empty only when dimension is null and both text
                    // values are blank. Otherwise it needs a dimension and a comparetype, while
                    // valuetext may stay blank.
                    if ((entry.getDynamicObject("dimension") == null && StringUtils.isBlank(entry.getString("comparetype"))
                            && StringUtils.isBlank(entry.getString("valuetext")))) {
                        continue;
                    }
                    // 维度有值时，比较类型也不为空
                    if (entry.getDynamicObject("dimension") != null && !StringUtils.isBlank(entry.getString("comparetype"))) {
                        continue;
                    }
                    tips.append(ResManager.loadKDString("“过滤”", "FAFDataServiceSaveValidator_3", "macc-iba-opplugin", new Object[0]))
                            .append("、");
                }
            }

            // 查询条件排序页签
            DynamicObjectCollection sortCollection = newEntity.getDynamicObjectCollection("entry_sort");
            // Unlike the other tabs, sort rows have no all-blank exemption, so even a completely
            // empty sort row is flagged.
            for (DynamicObject entry : sortCollection) {
                // 排序字段、排序类型都不能为空
                if (StringUtils.isBlank(entry.getString("sortfield")) || StringUtils.isBlank(entry.getString("sort"))) {
                    tips.append(ResManager.loadKDString("“排序”", "FAFDataServiceSaveValidator_4", "macc-iba-opplugin", new Object[0]))
                            .append("、");
                }
            }
            // Returning here means no data query runs while the tab syntax is wrong.
            if (tips.length() > 0) {
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("查询条件%s页签语法有误，请修改。", "FAFDataServiceSaveValidator_5",
                                        "macc-iba-opplugin", new Object[0]),
                                tips.substring(0, tips.length() - 1)));
                return;
            }

            // 保存操作、数据查询操作
            if (!"save".equals(operateKey) && !"datasearch".equals(operateKey)) {
                return;
            }

            // 查询真实数据，校验字段数据类型能否转换
            DataServiceQueryDTO queryDTO = DataServiceQueryDTO.buildDataServiceQueryDTO(newEntity);
            // A null DTO, or no fields whose type must change, leaves nothing to convert, so the
            // data stage is skipped.
            if (queryDTO == null || queryDTO.getChangeFieldTypeMap().isEmpty()) {
                return;
            }
            Map<String, DataServiceTypeEnum> changeFieldTypeMap = queryDTO.getChangeFieldTypeMap();
            Map<String, String> fieldNameMap = queryDTO.getFieldNameMap();

            if ("0".equals(dataSource) || "2".equals(dataSource)) {
                // 直接按实体取数
                ORM orm = ORM.create();
                // Selects only the fields listed in the type-change map, so the row metadata holds
                // just the columns to convert.
                dataSet = orm.queryDataSet("kd.macc.faf.dataservice.FAFDataServicePreviewListPlugin", queryDTO.getEntityNumber(),
                        String.join(",", queryDTO.getChangeFieldTypeMap().keySet()), new QFilter[] {queryDTO.getqFilter()}, null);
            }
            if ("1".equals(dataSource)) {
                // 按维度设置取数
                Map<String, Object> mixParams = new HashMap<>(10);
                String filled =
                        DataServiceQueryHelper.fillDimensionSetting(mixParams, newEntity, queryDTO.getModelOrIndexId(), false);
                // A non-blank return means the dimension settings could not be filled, and that
                // text becomes the thrown message.
                if (StringUtils.isNotBlank(filled)) {
                    throw new KDBizException(filled);
                }
                mixParams.put("pkValue", queryDTO.getModelOrIndexId());
                mixParams.put("comparisontype", newEntity.getString("comparisontypes"));
                mixParams.put("includeProcess", Boolean.FALSE.toString());
                queryDTO.setMixParams(mixParams);
                dataSet = DataServiceQueryHelper.getDataServiceDataSet(queryDTO, false);
            }

            if (dataSet == null) {
                return;
            }

            // Field positions in the row metadata line up with the indexes of each row's value
            // array, which the loop below depends on.
            RowMeta sourceRowMeta = dataSet.getRowMeta();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] rowValues = ((AbstractRow)row).values();

                if (changeFieldTypeMap == null || changeFieldTypeMap.isEmpty()) {
                    continue;
                }

                // 转换字段数据类型
                Field[] fields = sourceRowMeta.getFields();
                // Converted values are written back into rowValues, but nothing after the loop
                // reads them. Only whether a conversion throws matters here.
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    String name = field.getName();

                    // 变更字段类型
                    if (changeFieldTypeMap.get(name) == null) {
                        continue;
                    }

                    // 字段无数据时不转换
                    Object rowValue = rowValues[i];
                    // A null value counts as convertible, so empty cells never cause an error.
                    if (rowValue == null) {
                        continue;
                    }

                    try {
                        switch (changeFieldTypeMap.get(name)) {
                            case STRING:
                                rowValues[i] = rowValue.toString();
                                break;
                            case INT:
                                // Goes through the string form, so a value of 12.5 or one beyond
                                // the int range throws and is reported, while NUMBER would accept
                                // both.
                                rowValues[i] = Integer.parseInt(rowValue.toString());
                                break;
                            case NUMBER:
                                rowValues[i] = new BigDecimal(rowValue.toString());
                                break;
                            case DATE:
                                LocalDateTime localDate;
                                // A Timestamp is used directly. Any other value must match
                                // "yyyy-MM-dd HH:mm:ss", so a date without its time part fails to
                                // parse. The time is then reset to midnight in the system default
                                // zone.
                                if (rowValues[i] instanceof Timestamp) {
                                    localDate = ((Timestamp)rowValues[i]).toLocalDateTime();
                                } else {
                                    localDate = LocalDateTime.parse(rowValues[i].toString(), formatter);
                                }
                                rowValues[i] = Timestamp.from(localDate.with(LocalTime.of(0, 0, 0)).atZone(ZoneId.systemDefault()).toInstant());
                                break;
                            case DATETIME:
                                // A Timestamp is used directly, as for DATE; any other value must
                                // match the same pattern.
                                LocalDateTime localDateTime = rowValues[i] instanceof Timestamp
                                        ? ((Timestamp)rowValues[i]).toLocalDateTime()
                                        : LocalDateTime.parse(rowValues[i].toString(), formatter);
                                rowValues[i] = Timestamp.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                                break;
                            case BOOLEAN:
                                // parseBoolean never throws: any text other than "true" (ignoring
                                // case) becomes false, so this case cannot fail the check.
                                rowValues[i] = Boolean.parseBoolean(rowValue.toString());
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // The message names the field by its display name when a name map exists,
                        // otherwise by its raw field name. The wording depends on whether the
                        // operation is save or datasearch.
                        logger.error("macc-faf-dataservice FAFDataServiceSaveValidator:"
                                + ExceptionUtils.getExceptionStackTraceMessage(e));
                        if ("save".equals(operateKey)) {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("保存失败，“%S”字段的数据类型转换失败，请修改数据类型。",
                                            "FAFDataServiceSaveValidator_6", "macc-iba-opplugin", new Object[0]),
                                            fieldNameMap == null ? name : fieldNameMap.get(name)));
                        } else {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("数据查询失败，“%S”字段的数据类型转换失败，请修改数据类型。",
                                            "FAFDataServiceSaveValidator_7", "macc-iba-opplugin", new Object[0]),
                                            fieldNameMap == null ? name : fieldNameMap.get(name)));
                        }
                        // Stops at the first failed conversion, so each entity gets at most one
                        // conversion error and the remaining rows are not read.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("MACC-FAF-DATASERVICE:" + e.getMessage(), e);
            // The error code is built with an empty code string and the exception message, and the
            // original exception is kept as the cause.
            throw new KDBizException(new ErrorCode("", e.getMessage()), e.getMessage(), e);
        } finally {
            // Closing here covers the early returns inside the row loop as well as thrown
            // exceptions.
            if (dataSet != null) {
                dataSet.close();
            }
        }

    }
}
