/*
 * The locks taken on an index model or a get-value model: while it is saved.
 */
package kd.macc.iba.faf.bservice.lock;

public enum IndexModelLockType {

    LOCK_SAVE_MODEL
}
