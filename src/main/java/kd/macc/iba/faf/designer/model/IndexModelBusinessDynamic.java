/*
 * An index model (an iba_indexmodel record) and its SQL table. The table lives on the route of
 * DataBaseType.DEFAULT; it is named "iba_idx" followed by the model's number, and holds one text
 * column for each dimension row (dimensionentry), named by that row's dimension's number, for the
 * member of that dimension. Saving the model's table creates it, or adds the columns of dimension
 * rows that it lacks.
 */
package kd.macc.iba.faf.designer.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.designer.enums.DataBaseType;

public class IndexModelBusinessDynamic {

    public static final String ENTITY = "iba_indexmodel";

    private final DynamicObject dynamic;
    private IndexModelLockType lockType;
    /** The key the lock was taken under; a new model gets its id only when it is saved. */
    private Object lockedId;

    private IndexModelBusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public static IndexModelBusinessDynamic create(Object pk) {
        return new IndexModelBusinessDynamic(BusinessDataServiceHelper.loadSingle(pk, MetadataServiceHelper.getDataEntityType(ENTITY)));
    }

    public static IndexModelBusinessDynamic create(DynamicObject dynamic) {
        return new IndexModelBusinessDynamic(dynamic);
    }

    public void tryLock(IndexModelLockType lockType) {
        Object id = dynamic.getPkValue();
        ModelLock.tryLock(lockType, id);
        this.lockType = lockType;
        this.lockedId = id;
    }

    public void unLock() {
        if (lockType != null) {
            ModelLock.unLock(lockType, lockedId);
            lockType = null;
        }
    }

    public ModelSqlTable getTable() {
        return new ModelSqlTable(DataBaseType.DEFAULT.getRouteKey(), "iba_idx" + dynamic.getString("number"));
    }

    /** Creates the model's table, or adds the columns of the dimension rows it lacks. */
    public void saveTableChange() {
        Map<String, String> columns = new LinkedHashMap<>();
        for (DynamicObject row : dynamic.getDynamicObjectCollection("dimensionentry")) {
            if (row.get("dimension.number") != null) {
                columns.put(row.getString("dimension.number"), "VARCHAR(255)");
            }
        }
        getTable().addColumns(columns);
    }
}
