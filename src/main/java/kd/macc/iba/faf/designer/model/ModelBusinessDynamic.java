/*
 * An analysis model (an iba_analysismodel record) as its designer sees it: its database type
 * (databasetype, a DataBaseType code), its dimension rows (dimension_entry: dimension and
 * necessity_dim) and measure rows (measure_entry: measure), and its summary table. The summary
 * table is named "iba_sum_" and the model's number, lies on the route of the model's database type,
 * and has the columns id, one a dimension and one a measure (named by their numbers, in entry
 * order) and createtime.
 */
package kd.macc.iba.faf.designer.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;

public class ModelBusinessDynamic {

    private final DynamicObject modelDy;

    private ModelBusinessDynamic(DynamicObject modelDy) {
        this.modelDy = modelDy;
    }

    public static ModelBusinessDynamic create(Object pk) {
        return create(FAFAnalysisModelHelper.loadAnalysisModel(((Number) pk).longValue()));
    }

    public static ModelBusinessDynamic create(DynamicObject modelDy) {
        return new ModelBusinessDynamic(modelDy);
    }

    public DynamicObject getDynamic() {
        return modelDy;
    }

    public DataBaseType getDataBaseType() {
        return DataBaseType.getEnum(modelDy.getString("databasetype"));
    }

    public void setDatabaseType(DataBaseType dataBaseType) {
        modelDy.set("databasetype", dataBaseType.getCode());
    }

    public DynamicObjectCollection getDimensionEntry() {
        return modelDy.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return modelDy.getDynamicObjectCollection("measure_entry");
    }

    /** The dimension of the row of that necessity, null when there is none. */
    public DynamicObject getDimension(DimensionNecessityEnum necessity) {
        return necessity.dimensionIn(getDimensionEntry());
    }

    public Dimension getPeriodField() {
        return new Dimension(getDimension(DimensionNecessityEnum.PERIOD));
    }

    public List<DynamicObject> getDimensions() {
        return getDimensionEntry().stream().map(row -> row.getDynamicObject("dimension")).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<String> getDimensionNumbers() {
        return getDimensions().stream().map(dimension -> dimension.getString("number")).collect(Collectors.toList());
    }

    public List<String> getMeasureNumbers() {
        return getMeasureEntry().stream().map(row -> row.getDynamicObject("measure")).filter(Objects::nonNull)
                .map(measure -> measure.getString("number")).collect(Collectors.toList());
    }

    /** The summary table's columns, name to type. */
    public Map<String, String> getColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "BIGINT");
        getDimensions().forEach(dimension -> columns.put(dimension.getString("number"), ModelSqlTable.dimensionColumnType(dimension)));
        getMeasureNumbers().forEach(number -> columns.put(number, "DECIMAL(23,10)"));
        columns.put("createtime", "TIMESTAMP");
        return columns;
    }

    public ModelSqlTable getSummaryTable() {
        return new ModelSqlTable(getDataBaseType().getRouteKey(), "iba_sum_" + modelDy.getString("number"));
    }

    /**
     * Creates the summary table, or adds the columns of new dimensions and measures. True when the
     * table changed or still holds columns the model no longer has, which ModelSaveRecyleCheckTask
     * drops.
     */
    public boolean saveTableChange() {
        ModelSqlTable table = getSummaryTable();
        Map<String, String> columns = getColumns();
        boolean added = table.addColumns(columns);
        return added || !table.getOtherColumns(columns.keySet()).isEmpty();
    }
}
