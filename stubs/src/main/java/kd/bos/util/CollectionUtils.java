/*
 * Stand-in for the platform's kd.bos.util.CollectionUtils: the same rule as the ORM one.
 */
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
