/*
 * Stand-in for the platform's LogFactory: logs go to stderr.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                // Only the exception's toString is printed, with no stack trace, which the
                // platform's log writes.
                error(message + ": " + e);
            }
        };
    }
}
