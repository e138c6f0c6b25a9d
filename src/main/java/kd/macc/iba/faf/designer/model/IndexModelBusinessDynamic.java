/*
 * An index model (an iba_indexmodel record) and its SQL table. The table lives on the route of
 * DataBaseType.DEFAULT; it is named "iba_idx" followed by the model's number, and holds one text
 * column for each dimension row (dimensionentry), named by that row's dimension's number, for the
 * member of that dimension. Saving the model's table creates it, or adds the columns of dimension
 * rows that it lacks.
 */
package kd.macc.iba.faf.designer.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

    public DBRoute getRoute() {
        return DBRoute.of(DataBaseType.DEFAULT.getRouteKey());
    }

    public String getTableName() {
        return "iba_idx" + dynamic.getString("number");
    }

    /** Creates the model's table, or adds the columns of the dimension rows it lacks. */
    public void saveTableChange() {
        Set<String> columns = dynamic.getDynamicObjectCollection("dimensionentry").stream()
                .map(row -> row.getString("dimension.number")).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> existing = DB.query(getRoute(), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?",
                new Object[] {getTableName()}, rs -> {
                    Set<String> names = new LinkedHashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        if (existing.isEmpty()) {
            DB.execute(getRoute(), "CREATE TABLE \"" + getTableName() + "\" ("
                    + columns.stream().map(c -> "\"" + c + "\" VARCHAR(255)").collect(Collectors.joining(", ")) + ")");
            return;
        }
        for (String column : columns) {
            if (!existing.contains(column)) {
                DB.execute(getRoute(), "ALTER TABLE \"" + getTableName() + "\" ADD COLUMN \"" + column + "\" VARCHAR(255)");
            }
        }
    }
}
