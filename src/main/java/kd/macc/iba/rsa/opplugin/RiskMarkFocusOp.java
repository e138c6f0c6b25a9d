/*
 * Marks the operation's risk records as key risks. Their keys are collected and the full iba_risk
 * records are reloaded. Each record gets iskeyrisk set to "1", one shared modification time and
 * the current user as modifier, and then the batch is saved. RiskCMarkFocusOp writes "0" to the
 * same field to undo this.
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
 * 风险 关注 操作插件
 */
public class RiskMarkFocusOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RiskMarkFocusOp.class);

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
            logger.error("[DATA-RSA] RiskMarkFocusOp dataEntities is empty");
            return;
        }

        // Only primary keys are read from the operation's entities; the records that are changed
        // and saved are the reloaded copies.
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            pkIds[i] = dataEntity.getPkValue();
        }

        // One timestamp is taken before the loop, so all records in the batch carry the same
        // modification time.
        Date modifyDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("iba_risk"));
        for (DynamicObject dy : dys) {
            dy.set("iskeyrisk", "1");
            dy.set("modifytime", modifyDate);
            dy.set("modifier", userId);
        }

        SaveServiceHelper.save(dys);

        logger.info("[DATA-RSA] RiskMarkFocusOp save success");
    }
}
