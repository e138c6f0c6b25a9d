/*
 * Before the delete transaction, removes each validated analysis model's metadata twice: first for
 * the default database, then for ClickHouse.
 */
package kd.macc.iba.system;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelMetaDesigner;

/**
 * 分析模型 删除操作插件：分别删除默认库和ClickHouse中的模型
 *
 */
public class IBAAnalysisModelDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Only entities that passed validation are processed here.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
			try {
				ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(validExtDataEntity.getBillPkId());
				// The same helper is reused, and each designer is created after the database type
				// is switched, so each delete targets that type.
				dynamic.setDatabaseType(DataBaseType.DEFAULT);
				ModelMetaDesigner.create(dynamic).delete();
				dynamic.setDatabaseType(DataBaseType.ClickHouse);
				ModelMetaDesigner.create(dynamic).delete();
			} catch (Exception ex) {
				LogFactory.getLog(IBAAnalysisModelDeleteOp.class).error("[faf]op delete model", ex);
				// The first failure stops the loop, logs the full exception, and rethrows only its
				// message, so a model may have been removed from the default database but not from
				// ClickHouse.
				throw new KDBizException(ex.getMessage());
			}
		}
	}
}
