/*
 * Stand-in for the platform's KDBizException: a business error whose message is its error code's
 * message; a Throwable among the arguments is kept as the cause.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause != null ? cause
                : args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
    }
}
