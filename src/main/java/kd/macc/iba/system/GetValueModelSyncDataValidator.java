/*
 * Sync-data validator: refuses batches of several models with an exception and adds an error for
 * any model whose sourcedatatype is not "0".
 */
package kd.macc.iba.system;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;

/**
 * 取值模型 同步数据校验器
 *
 */
public class GetValueModelSyncDataValidator extends AbstractValidator {

	public void validate() {

		if (this.dataEntities.length > 1) {
			throw new KDBizException("not support save multi object.");
		}

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		// 仅来源数据类型为0的模型支持同步数据
		String sourcedatatype = dataEntity.getDataEntity().getString("sourcedatatype");
		// A null or empty source type also fails this check.
		if(!SourceDataTypeEnum.JOIN_TABLE.getCode().equals(sourcedatatype)) {
			this.addErrorMessage(dataEntity, "this model not support sync data.");
		}
	}

}
