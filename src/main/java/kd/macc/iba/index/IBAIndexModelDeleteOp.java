/*
 * Before the delete transaction, builds an IndexModelBusinessDynamic from each valid entity's
 * primary key. It then calls delete on the IndexModelMetaDesigner created from that object.
 */
package kd.macc.iba.index;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.IndexModelMetaDesigner;

/**
 * 指标模型删除操作插件类
 */
public class IBAIndexModelDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * 删除前事务操作
     *
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            try {
                IndexModelBusinessDynamic indexModelBusinessDynamic =
                        IndexModelBusinessDynamic.create(validExtDataEntity.getBillPkId());

                // Runs once per entity in list order, and only entities that passed validation
                // reach this loop.
                IndexModelMetaDesigner.create(indexModelBusinessDynamic).delete();
            } catch (Exception ex) {
                LogFactory.getLog(IBAIndexModelDeleteOp.class).error("[faf]op delete index model", ex);
                // The failure is logged with its stack and rethrown as a KDBizException that
                // carries only the message. This stops the loop, so later entities are not
                // processed.
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
