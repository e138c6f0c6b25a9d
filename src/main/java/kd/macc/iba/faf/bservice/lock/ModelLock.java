/*
 * The locks held on models, one in-process registry keyed by lock type and model id. Taking a
 * lock that is held fails with a KDBizException; unLock frees it.
 */
package kd.macc.iba.faf.bservice.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ModelLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private static String key(Enum<?> lockType, Object modelId) {
        return lockType.getDeclaringClass().getSimpleName() + "." + lockType.name() + ":" + modelId;
    }

    public static void tryLock(Enum<?> lockType, Object modelId) {
        if (!HELD.add(key(lockType, modelId))) {
            throw new KDBizException(String.format("The model %s is locked (%s), please try again later.", modelId, lockType.name()));
        }
    }

    public static void unLock(Enum<?> lockType, Object modelId) {
        HELD.remove(key(lockType, modelId));
    }

    public static boolean isLocked(Enum<?> lockType, Object modelId) {
        return HELD.contains(key(lockType, modelId));
    }
}
