/*
 * Reads the data of a data service that draws on an index (datasource "1"). The index draws from
 * its model, whose records are those of the entity named in the model's entitynumber
 * (iba_analysismodel.entitynumber; a get-value model names it the same way in
 * iba_getvaluemodel.entitynumber); the bill field of a dimension is the dimension's number. The
 * filter tab (entry_filter rows: dimension, comparetype (=, !=, in, not in), valueids_tag or else
 * valuetext, values separated by commas) limits the records read.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

public class DataServiceQueryHelper {

    private static final String DIMENSION_SETTING = "dimensionSetting";

    /**
     * Puts the filter rows' dimension settings into params under "dimensionSetting". Returns the
     * message for a row whose dimension is not one of the index's (thrown instead when throwEx),
     * blank otherwise.
     */
    public static String fillDimensionSetting(Map<String, Object> params, DynamicObject dataService, Object indexId,
            boolean throwEx) {
        FAFIndex index = FAFIndexDynamicObject.create(Long.valueOf(String.valueOf(indexId))).getRoot();
        Set<Long> dimensionIds = index.getDimensions().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        List<Map<String, Object>> settings = new ArrayList<>();
        DynamicObjectCollection filterRows = dataService.getDynamicObjectCollection("entry_filter");
        for (int i = 0; i < filterRows.size(); i++) {
            DynamicObject row = filterRows.get(i);
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            if (!dimensionIds.contains(dimension.getLong("id"))) {
                String message = String.format(ResManager.loadKDString("“过滤”页签第%1$s行，维度“%2$s”不是所选指标的维度。",
                        "DataServiceQueryHelper_0", "macc-iba-opplugin"), i + 1, dimension.getString("name"));
                if (throwEx) {
                    throw new KDBizException(message);
                }
                return message;
            }
            String values = StringUtils.isNotBlank(row.getString("valueids_tag")) ? row.getString("valueids_tag")
                    : row.getString("valuetext");
            Map<String, Object> setting = new LinkedHashMap<>();
            setting.put("dimension", dimension.getString("number"));
            setting.put("comparetype", row.getString("comparetype"));
            setting.put("values", values == null ? List.of() : Arrays.stream(values.split(",")).map(String::trim)
                    .collect(Collectors.toList()));
            settings.add(setting);
        }
        params.put(DIMENSION_SETTING, settings);
        return "";
    }

    /**
     * The records of the index's model (mix param "pkValue" names the index) that the service's
     * filter condition and dimension settings keep, with the fields to convert, or with all the
     * service's fields when allFields.
     */
    @SuppressWarnings("unchecked")
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO queryDTO, boolean allFields) {
        Map<String, Object> params = queryDTO.getMixParams();
        FAFIndex index = FAFIndexDynamicObject.create(Long.valueOf(String.valueOf(params.get("pkValue")))).getRoot();
        List<QFilter> filters = new ArrayList<>();
        filters.add(queryDTO.getqFilter());
        for (Map<String, Object> setting : (List<Map<String, Object>>) params.getOrDefault(DIMENSION_SETTING, List.of())) {
            List<?> values = (List<?>) setting.get("values");
            filters.add(new QFilter((String) setting.get("dimension"), (String) setting.get("comparetype"),
                    values.size() == 1 ? values.get(0) : values));
        }
        Set<String> fields = allFields ? queryDTO.getFieldNameMap().keySet() : queryDTO.getChangeFieldTypeMap().keySet();
        return ORM.create().queryDataSet(DataServiceQueryHelper.class.getName(), index.getModel().getString("entitynumber"),
                String.join(",", fields), filters.toArray(new QFilter[0]), null);
    }
}
