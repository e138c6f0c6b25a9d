/*
 * Runs in the background after an analysis model's save changed its summary table: drops the
 * table's columns that the model no longer has, then frees the model's LOCK_SAVE_MODEL lock, which
 * the save operation leaves to it.
 */
package kd.macc.iba.system;

import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class ModelSaveRecyleCheckTask implements Runnable {

    private final DataSyncModel syncModel;

    public ModelSaveRecyleCheckTask(DataSyncModel syncModel) {
        this.syncModel = syncModel;
    }

    @Override
    public void run() {
        try {
            ModelBusinessDynamic model = syncModel.getModeldesigner();
            model.getSummaryTable().dropOtherColumns(model.getColumns().keySet());
        } catch (Exception ex) {
            LogFactory.getLog(ModelSaveRecyleCheckTask.class).error("[faf]model save recycle", ex);
        } finally {
            syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
        }
    }
}
