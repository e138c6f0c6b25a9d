/*
 * Stand-in for the platform's kd.bos.util.StringUtils: the same rules as the data-entity one.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
