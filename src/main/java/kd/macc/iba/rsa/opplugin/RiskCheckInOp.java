/*
 * Checks in risk master data. The keys of the operation's batch are used to reload the iba_risk
 * records, and each record is moved to bill status "C". One shared date is stamped as the
 * check-in, modification and audit date, and the current user is recorded as both modifier and
 * auditor before the batch is saved. An empty batch is logged and left untouched.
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
 * 用于设置风险主数据的状态为C审核状态
 */
public class RiskCheckInOp extends AbstractOperationServicePlugIn {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(RiskCheckInOp.class);

    /**
     * Check-in and audit happen in one step, so for a record checked in here the check-in,
     * modification and audit fields always hold the same timestamp and user.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities(); // 获取单据数据包

        if (dataEntities == null || dataEntities.length == 0) {
            logger.error("[DATA-RSA] RiskCheckInOp dataEntities is empty");
            return;
        }

        // Keys are gathered in batch order and passed to a single load call instead of loading
        // each record in turn.
        Object[] pkIds = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            pkIds[i] = dataEntity.getPkValue();
        }

        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();

        // 检入
        DynamicObject[] dys = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("iba_risk"));
        for (DynamicObject dy : dys) {
            dy.set("billstatus", "C"); // C状态

            dy.set("checkindate", date);
            dy.set("modifytime", date);
            dy.set("modifier", userId);

            dy.set("auditdate", date);
            dy.set("auditor", userId);
        }

        SaveServiceHelper.save(dys);
        logger.info("[DATA-RSA] RiskCheckInOp save success");
    }
}
