/*
 * Save operation for a get-value model, which accepts exactly one model. It adds the save
 * validator, sets the model's table number, and under a save lock rebuilds the table structure. If
 * the structure changed it clears the last sync time.
 */
package kd.macc.iba.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

public class GetValueModelSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Holds the model helper between locking and the unlock in the finally block.
	 */
	private GetValueModelBusinessDynamic dynamic;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		String entityKey = this.billEntityType.getName();
		GetValueModelSaveValidator validator = new GetValueModelSaveValidator();
		validator.setEntityKey(entityKey);
		e.addValidator(validator);
	}

	//保存前重建表结构
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		
		if (entities.length == 1) {
			try {
				
				DynamicObject dataEntity = entities[0];
				// Example: number "M01" gives table number "iba_dyvM01".
				dataEntity.set("tablenumber", String.format("iba_dyv%s", dataEntity.getString("number")));
				
				//重建表结构
				dynamic = GetValueModelBusinessDynamic.create(dataEntity);
				dynamic.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
				//如果结构变更，重置同步时间
				if(dynamic.saveTableChange()) {
					dataEntity.set("lastsynctime", null);
				}
			
			} catch (Exception ex) {
				FAFUtils.throwEx(ex);
			} finally {
				dynamic.unLock();
			}
		} else {
			// A batch of several models is refused before any lock is taken.
			throw new KDBizException("not support save multi object.");
		}
	}

}
