/*
 * Rejects the disable operation for any risk event whose effective flag is already "0". One error
 * is added per such entity, with its bill number formatted into the localized message. Entities
 * holding "1" or any other value pass.
 */
package kd.macc.iba.rsa.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class RiskEventDisEffectiveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (final ExtendedDataEntity data : this.dataEntities) {
			DynamicObject dataEntity = data.getDataEntity();
			if ("0".equals(dataEntity.getString("effective"))) {
				final String errorMessage = String.format(ResManager.loadKDString("%s：数据已为无效状态。",
						"RiskEventDisEffectiveValidator_0", "data-rsa-opplugin", new Object[0]),
						dataEntity.getString("billno"));
				this.addErrorMessage(data, errorMessage);
			}
		}
	}
}
