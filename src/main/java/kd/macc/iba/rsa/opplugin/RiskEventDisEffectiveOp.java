/*
 * Marks risk events as no longer effective. The attached validator rejects events whose flag is
 * already "0". After the operation's transaction, each entity still flagged "1" is switched to
 * "0", and only those changed entities are written back with an update.
 */
package kd.macc.iba.rsa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.rsa.validate.RiskEventDisEffectiveValidator;

public class RiskEventDisEffectiveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("effective");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new RiskEventDisEffectiveValidator());

	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Entities holding any value other than "1" are left out of the update, so an empty list
		// means nothing is written.
		List<DynamicObject> updates =new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			if ("1".equals(dataEntity.getString("effective"))) {
				dataEntity.set("effective", "0");
				updates.add(dataEntity);
			}
		}
		SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
	}
}
