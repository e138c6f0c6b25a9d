/*
 * A get-value model (an iba_getvaluemodel record): where its data comes from (sourcedatatype), its
 * source entity (sourceentity, an entity name), its dimension rows (dimensionentry: dimension and
 * qingdimension) and its table, named by tablenumber, on the route of its database type
 * (databasetype, DEFAULT when empty), with the columns id and one a dimension named by its number.
 * Its lock is keyed by the model's id as it was when this was made.
 */
package kd.macc.iba.faf.designer.getv;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.bservice.getv.GetValueJoinTableServiceImpl;
import kd.macc.iba.faf.bservice.getv.IGetValueService;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelSqlTable;

public class GetValueModelBusinessDynamic {

    private final DynamicObject modelDy;
    private final Object modelId;
    private IndexModelLockType lockType;

    private GetValueModelBusinessDynamic(DynamicObject modelDy) {
        this.modelDy = modelDy;
        this.modelId = modelDy.getPkValue();
    }

    public static GetValueModelBusinessDynamic create(DynamicObject modelDy) {
        return new GetValueModelBusinessDynamic(modelDy);
    }

    public DynamicObject getDynamic() {
        return modelDy;
    }

    public void tryLock(IndexModelLockType lockType) {
        ModelLock.tryLock(lockType, modelId);
        this.lockType = lockType;
    }

    /** Frees the lock this took, if any. */
    public void unLock() {
        if (lockType != null) {
            ModelLock.unLock(lockType, modelId);
            lockType = null;
        }
    }

    public SourceDataTypeEnum getSourceDataTypeEnum() {
        return SourceDataTypeEnum.getEnum(modelDy.getString("sourcedatatype"));
    }

    public DynamicObjectCollection getDimensionEntry() {
        return modelDy.getDynamicObjectCollection("dimensionentry");
    }

    /** The table's columns, name to type. */
    public Map<String, String> getColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "BIGINT");
        for (DynamicObject row : getDimensionEntry()) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null) {
                columns.put(dimension.getString("number"), ModelSqlTable.dimensionColumnType(dimension));
            }
        }
        return columns;
    }

    public ModelSqlTable getTable() {
        return new ModelSqlTable(DataBaseType.getEnum(modelDy.getString("databasetype")).getRouteKey(), modelDy.getString("tablenumber"));
    }

    /** Brings the table to the model's columns: creates it, adds and drops columns; true when it changed. */
    public boolean saveTableChange() {
        ModelSqlTable table = getTable();
        Map<String, String> columns = getColumns();
        boolean added = table.addColumns(columns);
        return table.dropOtherColumns(columns.keySet()) || added;
    }

    /** The join-table service for a model of that kind, null for the others. */
    public IGetValueService createGetValueService() {
        return getSourceDataTypeEnum() == SourceDataTypeEnum.JOIN_TABLE ? new GetValueJoinTableServiceImpl(this) : null;
    }
}
