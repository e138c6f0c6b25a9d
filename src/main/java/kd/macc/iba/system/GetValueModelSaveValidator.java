/*
 * Save validator for get-value models, which allows one model per call. For models whose source
 * type is CHAT_BI or QING_MODELER, every dimension entry row must name a source dimension.
 */
package kd.macc.iba.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

/**
 * 取值模型 保存校验器
 * 
 */
public class GetValueModelSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		try {
			// This exception is caught below and rethrown through FAFUtils like any other failure.
			if (this.dataEntities.length > 1) {
				throw new KDBizException("not support save multi object.");
			}
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				validate(dataEntity);
			}
		} catch (Exception exception) {
			// Any exception, including the multi-object refusal, becomes the exception this method
			// throws instead of a per-bill error message.
			throw FAFUtils.bizExption(exception);
		}
	}

	private void validate(ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();
		GetValueModelBusinessDynamic getvmodel = GetValueModelBusinessDynamic.create(entity);
		SourceDataTypeEnum typeEnum = getvmodel.getSourceDataTypeEnum();
		// Other source types skip the dimension check entirely.
		if(typeEnum==SourceDataTypeEnum.CHAT_BI || typeEnum==SourceDataTypeEnum.QING_MODELER) {
			DynamicObjectCollection dimensionEntry = getvmodel.getDimensionEntry();
			for(DynamicObject entry:dimensionEntry) {
				String qingdimension = entry.getString("qingdimension");
				if(StringUtils.isEmpty(qingdimension)) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度定义分录：“来源维度”不允许为空。","GetValueModelSaveValidator_0", "macc-iba-opplugin", new Object[0])));
					// Only one error is added per model, whatever the number of empty rows.
					break;
				}
			}
		}
	}

}
