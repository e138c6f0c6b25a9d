/*
 * Stand-in for the platform's kd.bos.login.utils.StringUtils: the same rules as the data-entity
 * one.
 */
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
