/*
 * Before the save transaction, forces the status of the risk level being saved to "C". A batch of
 * zero or several entities is left unchanged, so only single-record saves get this status.
 */
package kd.macc.iba.rsa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 此插件主要用于保存单条风险监控等级数据时设置状态字段的值.
 */
public class RiskLevelSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if (e.getDataEntities() == null || e.getDataEntities().length != 1)
			return;
		DynamicObject riskLevel = e.getDataEntities()[0];
		riskLevel.set("status", "C");
	}
}
