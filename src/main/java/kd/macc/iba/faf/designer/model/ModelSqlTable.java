/*
 * A model's SQL table on the route of its database: its columns, created or widened to the
 * columns the model needs, narrowed to them, or dropped. Table and column names come from the
 * model's records (numbers); values never enter the SQL text.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class ModelSqlTable {

    private final String routeKey;
    private final String tableName;

    public ModelSqlTable(String routeKey, String tableName) {
        this.routeKey = routeKey;
        this.tableName = tableName;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getTableName() {
        return tableName;
    }

    /** The column type of a dimension: its members' keys when they are stored records, else text. */
    public static String dimensionColumnType(DynamicObject dimension) {
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        return type != null && type.isDataBaseType() ? "BIGINT" : "VARCHAR(255)";
    }

    /** The table's column names in upper case, none when there is no table. */
    public Set<String> getColumns() {
        return DB.query(DBRoute.of(routeKey), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?",
                new Object[] {tableName.toUpperCase()}, rs -> {
                    Set<String> names = new LinkedHashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toUpperCase());
                    }
                    return names;
                });
    }

    /** Creates the table with the columns (name to type), or adds those it lacks; true when it did either. */
    public boolean addColumns(Map<String, String> columns) {
        Set<String> existing = getColumns();
        if (existing.isEmpty()) {
            DB.execute(DBRoute.of(routeKey), "CREATE TABLE " + tableName + " (" + columns.entrySet().stream()
                    .map(column -> column.getKey() + " " + column.getValue()).collect(Collectors.joining(", ")) + ")");
            return true;
        }
        boolean added = false;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!existing.contains(column.getKey().toUpperCase())) {
                DB.execute(DBRoute.of(routeKey), "ALTER TABLE " + tableName + " ADD COLUMN " + column.getKey() + " " + column.getValue());
                added = true;
            }
        }
        return added;
    }

    /** The table's columns that are not among the names given. */
    public List<String> getOtherColumns(Collection<String> names) {
        Set<String> keep = names.stream().map(String::toUpperCase).collect(Collectors.toSet());
        List<String> others = new ArrayList<>(getColumns());
        others.removeAll(keep);
        return others;
    }

    /** Drops the table's columns that are not among the names given; true when it dropped any. */
    public boolean dropOtherColumns(Collection<String> names) {
        List<String> others = getOtherColumns(names);
        for (String column : others) {
            DB.execute(DBRoute.of(routeKey), "ALTER TABLE " + tableName + " DROP COLUMN " + column);
        }
        return !others.isEmpty();
    }

    public void drop() {
        DB.execute(DBRoute.of(routeKey), "DROP TABLE IF EXISTS " + tableName);
    }
}
