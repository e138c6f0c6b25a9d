/*
 * An analysis model (an iba_analysismodel record) as data sync works on it, through its designer.
 * Its locks are keyed by the model's id as it was when this was made, so a lock taken on a new
 * model before its first save is freed under the same key after it.
 */
package kd.macc.iba.faf.datasync.exec.data;

import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class DataSyncModel {

    private final ModelBusinessDynamic modeldesigner;
    private final Object modelId;

    public DataSyncModel(ModelBusinessDynamic modeldesigner) {
        this.modeldesigner = modeldesigner;
        this.modelId = modeldesigner.getDynamic().getPkValue();
    }

    public ModelBusinessDynamic getModeldesigner() {
        return modeldesigner;
    }

    public void tryLock(ModelLockType lockType) {
        ModelLock.tryLock(lockType, modelId);
    }

    public void unLock(ModelLockType lockType) {
        ModelLock.unLock(lockType, modelId);
    }
}
