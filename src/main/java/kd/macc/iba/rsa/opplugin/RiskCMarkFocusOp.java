/*
 * Clears the key-risk flag on the risk records the operation runs on. The primary keys of the
 * submitted entities are collected, and the full iba_risk records are reloaded by those keys. Each
 * record gets iskeyrisk set to "0", the same modification time and the current user as modifier,
 * and then the whole batch is saved. RiskMarkFocusOp sets the same field back to "1".
 */
package kd.macc.iba.rsa.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险 反关注 操作插件
 */
public class RiskCMarkFocusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RiskCMarkFocusOp.class);

    /**
     * Notify that some customize action start. In this phase, customize can execute its business
     * code which included this plug-in offen. It give a chance to prepare param before real
     * operation start.
     *
     * @param e the arguments
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // An empty or missing batch is only logged as an error; nothing is loaded or saved.
        if (dataEntities == null || dataEntities.length == 0) {
            logger.error("[DATA-RSA] RiskCMarkFocusOp dataEntities is empty");
            return;
        }

        // Only the keys are taken from the operation's entities; the copies that are changed and
        // saved are the ones reloaded below, not the operation's own entities.
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            pkIds[i] = dataEntity.getPkValue();
        }

        // One timestamp is taken before the loop, so every record in the batch gets the same
        // modification time.
        Date modifyDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("iba_risk"));
        for (DynamicObject dy : dys) {
            dy.set("iskeyrisk", "0");
            dy.set("modifytime", modifyDate);
            dy.set("modifier", userId);
        }

        SaveServiceHelper.save(dys);

        logger.info("[DATA-RSA] RiskCMarkFocusOp save success");
    }
}
