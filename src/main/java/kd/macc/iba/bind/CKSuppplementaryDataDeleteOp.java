/*
 * Deletes supplementary data under the base class's model lock, running
 * SupplementaryDataDeleteValidator first. For a CK model, at the start of the delete transaction
 * it writes one negated row per deleted bill into the summary. The summary is thereby reduced by
 * what those bills contributed rather than having rows removed. Exceptions from validator setup
 * and from the summary write go through FAFUtils.throwEx.
 */
package kd.macc.iba.bind;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.macc.iba.bind.validator.SupplementaryDataDeleteValidator;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.util.DataSyncBusinessServiceHelper;

/**
 * <p>对账补录数据删除插件<br>
 * <p>CK模型下写入取反数据冲减汇总
 *
 */
public class CKSuppplementaryDataDeleteOp extends AbstractSupplementaryDataOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        DataSyncModel syncModel = getDataSyncModel();
        List<String> fieldList = syncModel.getSelectFieldList();
        // The model's select fields are loaded with the bills, so the row building below can read
        // every one of them.
        e.getFieldKeys().addAll(fieldList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try {
            e.addValidator(new SupplementaryDataDeleteValidator());
        } catch (Exception ex) {
            FAFUtils.throwEx(ex);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try {
            DataSyncModel syncModel = getDataSyncModel();
            if (syncModel.isCK()) {
                // The layout is the select fields alone, without the createtime column that the CK
                // save plugin appends.
                RowMeta rowMeta = ORM.create().createRowMeta(syncModel.getEntitynumber(), syncModel.getSelectFields());
                DynamicObject[] entities = e.getDataEntities();
                List<Object[]> rows = new ArrayList<>(entities.length);
                List<String> selectFieldList = syncModel.getSelectFieldList();
                long[] rowIds = DB.genGlobalLongIds(entities.length);
                for (int pos = 0; pos < entities.length; pos++) {
                    DynamicObject entity = entities[pos];
                    // Same layout as the save side minus the time slot. With three select fields
                    // the row is [new id, field 1, field 2], and reference fields are reduced to
                    // their primary key.
                    Object[] objs = new Object[selectFieldList.size()];
                    objs[0] = rowIds[pos];
                    for (int i = 1; i < selectFieldList.size(); i++) {
                        Object object = entity.get(selectFieldList.get(i));
                        if (object instanceof DynamicObject) {
                            objs[i] = ((DynamicObject) object).getPkValue();
                        } else {
                            objs[i] = object;
                        }
                    }
                    RowX rowX = new RowX(objs);
                    Object periodObj = entities[pos].get(syncModel.getPeriodNumber());
                    DataExecCalculate dataExecCalculate = syncModel.buildDataExecCalculate(periodObj);
                    dataExecCalculate.generateIndex(rowMeta);
                    // Negates the calculated measures so that adding this row to the summary
                    // offsets what the bill contributed.
                    DataSyncBusinessServiceHelper.negateRowX(rowX, dataExecCalculate); // 取反冲减
                    rows.add(rowX.values());
                }
                XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(rowMeta);
                // All offset rows go in one batch on the builder's route.
                DB.executeBatch(DBRoute.of(xsqlBuilder.getRouteKey()), xsqlBuilder.toSQL(), rows);
            }
        } catch (Exception ex) {
            FAFUtils.throwEx(ex);
        }
    }
}
