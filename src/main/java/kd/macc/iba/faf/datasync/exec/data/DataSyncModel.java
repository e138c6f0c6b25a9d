/*
 * An analysis model (an iba_analysismodel record) as data sync works on it, through its designer:
 * its supplementary data bills are records of the entity named in entitynumber, whose fields of a
 * dimension or measure are named by its number; their calculated rows go into the model's summary
 * table. Its locks are keyed by the model's id as it was when this was made, so a lock taken on a
 * new model before its first save is freed under the same key after it.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelSqlTable;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;

public class DataSyncModel {

    private final ModelBusinessDynamic modeldesigner;
    private final Object modelId;

    public DataSyncModel(ModelBusinessDynamic modeldesigner) {
        this.modeldesigner = modeldesigner;
        this.modelId = modeldesigner.getDynamic().getPkValue();
    }

    public ModelBusinessDynamic getModeldesigner() {
        return modeldesigner;
    }

    public void tryLock(ModelLockType lockType) {
        ModelLock.tryLock(lockType, modelId);
    }

    public void unLock(ModelLockType lockType) {
        ModelLock.unLock(lockType, modelId);
    }

    public boolean isCK() {
        return modeldesigner.getDataBaseType() == DataBaseType.ClickHouse;
    }

    /** The entity of the model's supplementary data bills. */
    public String getEntitynumber() {
        return modeldesigner.getDynamic().getString("entitynumber");
    }

    /** "id", then the bill fields of the model's dimensions and measures, in entry order. */
    public List<String> getSelectFieldList() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(modeldesigner.getDimensionNumbers());
        fields.addAll(modeldesigner.getMeasureNumbers());
        return fields;
    }

    public String getSelectFields() {
        return String.join(",", getSelectFieldList());
    }

    public DynamicObject getOrgField() {
        return modeldesigner.getDimension(DimensionNecessityEnum.ORG);
    }

    public DynamicObject getPeriodField() {
        return modeldesigner.getDimension(DimensionNecessityEnum.PERIOD);
    }

    /** The bill field of the model's period dimension. */
    public String getPeriodNumber() {
        return getPeriodField().getString("number");
    }

    /** The calculation of a bill's summary row, for the bill's period (its key, or the period record). */
    public DataExecCalculate buildDataExecCalculate(Object period) {
        Object periodKey = period instanceof DynamicObject ? ((DynamicObject) period).getPkValue() : period;
        return new DataExecCalculate(periodKey, getPeriodNumber(), modeldesigner.getMeasureNumbers());
    }

    /** The INSERT of rows of that row meta into the model's summary table. */
    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        ModelSqlTable table = modeldesigner.getSummaryTable();
        return new XSQLBuilder(table.getRouteKey(), table.getTableName(), rowMeta);
    }
}
