/*
 * Sync-data operation for a single get-value model. Before the transaction it builds the model's
 * get-value service and syncs data when the service is the join-table kind. On failure it cancels
 * the operation with a message instead of throwing. When the transaction starts it stamps each
 * entity with the current time as its last sync time. It also adds a validator that refuses
 * batches and models whose source type is not "0".
 */
package kd.macc.iba.system;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.getv.GetValueJoinTableServiceImpl;
import kd.macc.iba.faf.bservice.getv.IGetValueService;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

/**
 * 取值模型 同步数据操作
 */
public class GetValueModelSyncDataOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        GetValueModelSyncDataValidator validator = new GetValueModelSyncDataValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // This is checked again here because the validator only adds messages for the source type.
        if (entities.length != 1) {
            throw new KDBizException("not support sync data multi object.");
        }

        try {
            DynamicObject dataEntity = entities[0];

            GetValueModelBusinessDynamic businessDynamic = GetValueModelBusinessDynamic.create(dataEntity);
            IGetValueService service = businessDynamic.createGetValueService();
            // Other service kinds are not synced, yet the operation still proceeds and stamps
            // lastsynctime.
            if (service instanceof GetValueJoinTableServiceImpl) {
                // An empty set is passed, so no particular keys are chosen for the sync.
                service.syncdata(Collections.emptySet());
            }

        } catch (Exception ex) {
            LogFactory.getLog(GetValueModelSyncDataOp.class).error("faf.exception.op", ex);
            e.setCancelMessage(FAFUtils.endStopSymbol("", ex));
            e.setCancelPlugName(GetValueModelSyncDataOp.class.getName());
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // This runs after the sync in beforeExecuteOperationTransaction, so the time is recorded
        // only once the sync returns without error.
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // 记录最后同步时间
            entity.set("lastsynctime", new Date());
        }
    }
}
