/*
 * Small helpers shared by the plug-ins: unchecked casts and turning any exception into the
 * business exception that the platform reports to the user.
 */
package kd.macc.iba.faf.common;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class FAFUtils {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

    /**
     * The exception itself when it is a KDBizException, else one with its message and cause.
     */
    public static KDBizException bizExption(Exception e) {
        if (e instanceof KDBizException) {
            return (KDBizException) e;
        }
        return new KDBizException(e, new ErrorCode("", e.getMessage()));
    }

    public static void throwEx(Exception e) {
        throw bizExption(e);
    }

    /**
     * The prefix and the exception's message, ending in a full stop.
     */
    public static String endStopSymbol(String prefix, Exception e) {
        String message = prefix + (e.getMessage() == null ? e.toString() : e.getMessage());
        return message.endsWith("。") || message.endsWith(".") ? message : message + "。";
    }
}
