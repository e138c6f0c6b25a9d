/*
 * Stamps each saved bill with its creation time in milliseconds. When the bill's model is a CK
 * model, it also writes one computed summary row per bill in a single batch after the save
 * transaction. Unlike the delete plugins, it takes no model lock and looks the model up anew each
 * time. If the operation rolls back, the bills it tried to save are deleted, but for those that were
 * stored before it.
 */
package kd.macc.iba.bind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.util.DataSyncBusinessServiceHelper;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;

/**
 * 单据保存时设置创建时间戳，CK模型下同时写入汇总数据
 *
 */
public class CKSupplementaryDataSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The bills that were not stored before this save, the only ones a rollback deletes.
     */
    private final List<DynamicObject> newBills = new ArrayList<>();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Date date = dataEntity.getDate("createtime");
            // Bills without a creation time are stamped with the current time.
            if (date == null) {
                date = new Date();
            }
            dataEntity.set("createstamp", date.getTime());
            if (!QueryServiceHelper.exists(billEntityType.getName(), new QFilter[] {new QFilter("id", "=", dataEntity.getPkValue())})) {
                newBills.add(dataEntity);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String entityTypeName = this.billEntityType.getName();
        Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(entityTypeName);
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
        if (syncModel.isCK()) {
            String selectFields = syncModel.getSelectFields();
            // The columns are the model's select fields followed by createtime, matching the row
            // layout built below.
            RowMeta rowMeta = ORM.create().createRowMeta(syncModel.getEntitynumber(), selectFields + "," + "createtime");
            DynamicObject[] entities = e.getDataEntities();
            List<Object[]> rows = new ArrayList<>(entities.length);
            List<String> selectFieldList = syncModel.getSelectFieldList();
            // One new global id per bill, used as the key of that bill's summary row.
            long[] rowIds = DB.genGlobalLongIds(entities.length);
            for (int pos = 0; pos < entities.length; pos++) {
                DynamicObject entity = entities[pos];
                // Each row has one slot more than there are select fields. With four select fields
                // the row is [new id, field 1, field 2, field 3, now]: the first select field's
                // value is replaced by the id, and reference fields are reduced to their primary
                // key.
                Object[] objs = new Object[selectFieldList.size() + 1];
                //第一个为主键
                objs[0] = rowIds[pos];
                for (int i = 1; i < selectFieldList.size(); i++) {
                    Object object = entity.get(selectFieldList.get(i));
                    if (object instanceof DynamicObject) {
                        objs[i] = ((DynamicObject) object).getPkValue();
                    } else {
                        objs[i] = object;
                    }
                }
                objs[objs.length - 1] = new Date();
                RowX rowX = new RowX(objs);
                Object periodObj = entities[pos].get(syncModel.getPeriodNumber());
                // The calculation is built from the bill's own period, so bills from different
                // periods in one batch each get a calculation for their period.
                DataExecCalculate dataExecCalculate = syncModel.buildDataExecCalculate(periodObj);
                dataExecCalculate.generateIndex(rowMeta);
                DataSyncBusinessServiceHelper.calcRowX(rowX, dataExecCalculate); // 计算行数据
                rows.add(rowX.values());
            }
            XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(rowMeta);
            // All rows go in one batch statement on the route the builder names.
            DB.executeBatch(DBRoute.of(xsqlBuilder.getRouteKey()), xsqlBuilder.toSQL(), rows);
        }
    }


    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntitys = e.getDataEntitys();
        // 回滚时删除新增的单据数据，已保存过的单据保留
        DeleteServiceHelper.delete(billEntityType, Arrays.stream(dataEntitys).filter(newBills::contains).toArray(DynamicObject[]::new));
    }

}
