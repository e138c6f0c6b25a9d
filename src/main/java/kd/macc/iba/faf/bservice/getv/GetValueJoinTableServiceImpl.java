/*
 * The get-value service of a join-table model (source type "0"): its table's rows are the records
 * of its source entity (sourceentity), keyed by their id, each dimension column read from the
 * record's field of the dimension's number.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelSqlTable;

/**
 * Syncs by copying the records of the source entity into the model's table, replacing any rows
 * there that have the same id.
 */
public class GetValueJoinTableServiceImpl implements IGetValueService {

    private final GetValueModelBusinessDynamic model;

    public GetValueJoinTableServiceImpl(GetValueModelBusinessDynamic model) {
        this.model = model;
    }

    @Override
    public void syncdata(Set<Object> keys) {
        ModelSqlTable table = model.getTable();
        DBRoute route = DBRoute.of(table.getRouteKey());
        // The model's column names serve both as the source entity's fields to select and, through
        // the row meta, as the INSERT's columns.
        List<String> fields = new ArrayList<>(model.getColumns().keySet());
        // With no keys, no id filter is built, which matches the interface's rule that an empty
        // set syncs everything.
        QFilter filter = keys.isEmpty() ? null : new QFilter("id", "in", keys);
        List<Object[]> values = new ArrayList<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), model.getDynamic().getString("sourceentity"),
                String.join(",", fields), new QFilter[] {filter}, null)) {
            for (Row row : rows) {
                values.add(fields.stream().map(row::get).toArray());
            }
            // The old rows are deleted before the new ones are inserted, so a resync leaves one
            // row per id. For example, keys {5, 7} delete ids 5 and 7, then insert whichever of
            // them the source still has.
            if (keys.isEmpty()) {
                DB.execute(route, "DELETE FROM " + table.getTableName());
            } else {
                DB.executeBatch(route, "DELETE FROM " + table.getTableName() + " WHERE id = ?",
                        keys.stream().map(key -> new Object[] {key}).collect(Collectors.toList()));
            }
            // This stays inside the try because the INSERT's columns come from the open DataSet's
            // row meta, in the same order as each values array.
            DB.executeBatch(route, new XSQLBuilder(table.getRouteKey(), table.getTableName(), rows.getRowMeta()).toSQL(), values);
        }
    }
}
