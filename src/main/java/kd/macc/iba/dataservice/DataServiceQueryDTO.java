/*
 * What a data service (datasource "0" analysis model, "1" index, "2" index model) reads: the
 * entity of its records, the model or index it names, its fields (entry_field rows: fieldname,
 * displayname, datatype, originaldatatype) and its filter condition. An analysis model names the
 * entity of its records in iba_analysismodel.entitynumber; an index model names it the same way
 * in iba_indexmodel.entitynumber. The filter condition (filtercondition_tag) is a JSON array of
 * conditions, each {"fieldname", "comparetype" (=, !=, in, not in), "value"}, all of which hold.
 */
package kd.macc.iba.dataservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.enums.DataServiceTypeEnum;

public class DataServiceQueryDTO {

    private String entityNumber;
    private Object modelOrIndexId;
    private final Map<String, DataServiceTypeEnum> changeFieldTypeMap = new LinkedHashMap<>();
    private final Map<String, String> fieldNameMap = new LinkedHashMap<>();
    private QFilter qFilter;
    private Map<String, Object> mixParams;

    /**
     * The query of the data service, or null when it names no fields.
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        DataServiceQueryDTO dto = new DataServiceQueryDTO();
        for (DynamicObject entry : dataService.getDynamicObjectCollection("entry_field")) {
            String fieldName = entry.getString("fieldname");
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            String displayName = entry.getString("displayname");
            dto.fieldNameMap.put(fieldName, StringUtils.isBlank(displayName) ? fieldName : displayName);
            if (!Objects.equals(entry.getString("datatype"), entry.getString("originaldatatype"))) {
                dto.changeFieldTypeMap.put(fieldName, DataServiceTypeEnum.getEnum(entry.getString("datatype")));
            }
        }
        if (dto.fieldNameMap.isEmpty()) {
            return null;
        }
        String model = "0".equals(dataService.getString("datasource")) ? "analysismodel"
                : "2".equals(dataService.getString("datasource")) ? "indexmodel" : "fasindex";
        dto.modelOrIndexId = dataService.get(model + "_id");
        if (!"fasindex".equals(model) && dataService.getDynamicObject(model) != null) {
            dto.entityNumber = dataService.getDynamicObject(model).getString("entitynumber");
        }
        String condition = dataService.getString("filtercondition_tag");
        if (StringUtils.isNotBlank(condition)) {
            for (Map<?, ?> row : SerializationUtils.fromJsonStringToList(condition, Map.class)) {
                QFilter filter = new QFilter((String) row.get("fieldname"), (String) row.get("comparetype"), row.get("value"));
                dto.qFilter = dto.qFilter == null ? filter : dto.qFilter.and(filter);
            }
        }
        return dto;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getModelOrIndexId() {
        return modelOrIndexId;
    }

    /** The fields whose data type differs from their original one, each with the type to give. */
    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    /** Each field's display name. */
    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    /** The service's filter condition, null when it has none. */
    public QFilter getqFilter() {
        return qFilter;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }
}
