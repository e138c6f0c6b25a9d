/*
 * Takes deleted supplementary data bills off an analysis model's summary table: on the model's
 * route, each summary row whose dimension columns hold the bill's dimension values (NULL for an
 * empty one) has the bill's measures subtracted.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelSqlTable;

public class DataSyncDelete {

    private final DataSyncModel syncModel;

    public DataSyncDelete(long modelId) {
        this.syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
    }

    /** Takes the stored bills of those keys off the summary rows of their dimension values. */
    public void batchUpdateSummaryMeasure(Set<Object> billKeys) {
        ModelBusinessDynamic model = syncModel.getModeldesigner();
        List<String> dimensions = model.getDimensionNumbers();
        List<String> measures = model.getMeasureNumbers();
        ModelSqlTable table = model.getSummaryTable();
        String sql = "UPDATE " + table.getTableName() + " SET "
                + measures.stream().map(measure -> measure + " = " + measure + " - ?").collect(Collectors.joining(", "))
                + " WHERE " + dimensions.stream().map(dimension -> dimension + " IS NOT DISTINCT FROM ?").collect(Collectors.joining(" AND "));
        List<Object[]> params = new ArrayList<>(billKeys.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(billKeys.toArray(),
                MetadataServiceHelper.getDataEntityType(syncModel.getEntitynumber()))) {
            List<Object> values = new ArrayList<>();
            measures.forEach(measure -> values.add(bill.getBigDecimal(measure)));
            for (String dimension : dimensions) {
                Object value = bill.get(dimension);
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            params.add(values.toArray());
        }
        DB.executeBatch(DBRoute.of(table.getRouteKey()), sql, params);
    }
}
