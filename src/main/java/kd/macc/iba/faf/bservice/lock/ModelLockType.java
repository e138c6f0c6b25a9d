/*
 * The locks taken on an analysis model: while it is saved, and while supplementary data of it is
 * deleted.
 */
package kd.macc.iba.faf.bservice.lock;

public enum ModelLockType {

    LOCK_SAVE_MODEL,
    LOCK_SUPPLEMENTARY_DELETE
}
