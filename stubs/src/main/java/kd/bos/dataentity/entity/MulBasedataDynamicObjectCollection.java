/*
 * Stand-in for the platform's MulBasedataDynamicObjectCollection: a multi-base-data field's rows,
 * each holding the referenced object in "fbasedataid".
 */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
