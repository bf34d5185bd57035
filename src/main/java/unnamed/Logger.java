/*
 * Wraps Android's Log with level helpers that can be switched off globally, trim long tags, and
 * turn formatting or tag errors into error log lines instead of exceptions. Each public helper
 * forwards to logMessage, logFormatted or logMessageWithException with the matching Log level, and
 * formatted calls build the text with String.format first.
 */
package unnamed;

import android.util.Log;

import java.util.MissingFormatArgumentException;

/**
 * Class for logging messages using Android Log class.
 */
public class Logger {
    private static final String logTag = Logger.class.getSimpleName();
    /**
     * Checked on every call; false drops all output, though formatted calls still run
     * String.format first.
     */
    public static boolean enabled = true;

    public static void warn(String logTag, String message) {
        logMessage(logTag, Log.WARN, message);
    }

    /**
     * With exactly two string arguments Java picks the non-varargs overload, so a plain message
     * containing % is logged as is and not formatted.
     */
    public static void warn(String logTag, String formatString, Object... args) {
        logFormatted(logTag, Log.WARN, formatString, args);
    }

    public static void error(String logTag, String message) {
        logMessage(logTag, Log.ERROR, message);
    }

    public static void error(String logTag, String message, Exception ex) {
        logMessageWithException(logTag, Log.ERROR, message, ex);
    }

    public static void error(String logTag, String formatString, Object... args) {
        logFormatted(logTag, Log.ERROR, formatString, args);
    }

    public static void info(String logTag, String message) {
        logMessage(logTag, Log.INFO, message);
    }

    public static void info(String logTag, String formatString, Object... args) {
        logFormatted(logTag, Log.INFO, formatString, args);
    }

    public static void debug(String logTag, String message) {
        logMessage(logTag, Log.DEBUG, message);
    }

    public static void debug(String logTag, String formatString, Object... args) {
        logFormatted(logTag, Log.DEBUG, formatString, args);
    }

    public static void verbose(String logTag, String message) {
        logMessage(logTag, Log.VERBOSE, message);
    }

    public static void verbose(String logTag, String formatString, Object... args) {
        logFormatted(logTag, Log.VERBOSE, formatString, args);
    }

    /**
     * Formatting failures are caught and logged at ERROR with the exception; e.g. "%d %d" with one
     * argument throws MissingFormatArgumentException. Those error calls pass an Exception, so they
     * resolve to the non-varargs overload and cannot recurse back into formatting.
     */
    private static void logFormatted(String logTag, int logLevel, String formatString, Object... args) {
        try {
            String message = String.format(formatString, args);
            logMessage(logTag, logLevel, message);
        } catch (MissingFormatArgumentException ex) {
            error(logTag, "Exception in logging formatting:", ex);
        } catch (Exception ex) {
            error(logTag, "Exception in logging:", ex);
        }
    }

    /**
     * A null message is logged as empty text, and levels other than the five handled fall back to
     * verbose.
     */
    private static void logMessage(String logTag, int logLevel, String message) {
        try {
            if (message == null) {
                message = "";
            }
            // Keeps tags within Android's 23-character tag limit; a longer tag is cut to its first
            // 22 characters, e.g. a 30-character tag becomes 22.
            if (logTag.length() > 23) {
                logTag = logTag.substring(0, 22);
            }
            if (enabled) {
                switch (logLevel) {
                    case Log.DEBUG:
                        Log.d(logTag, message);
                        break;
                    case Log.INFO:
                        Log.i(logTag, message);
                        break;
                    case Log.WARN:
                        Log.w(logTag, message);
                        break;
                    case Log.ERROR:
                        Log.e(logTag, message);
                        break;
                    case Log.VERBOSE:
                    default:
                        Log.v(logTag, message);
                        break;
                }
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from Log is reported under Logger's own short tag, and
            // only if ERROR is loggable for that tag.
            if (Log.isLoggable(Logger.logTag, Log.ERROR))
                Log.e(Logger.logTag, ex.getMessage());
        }
    }

    /**
     * Same steps as logMessage, but hands the exception to Log so its stack trace is printed with
     * the message.
     */
    private static void logMessageWithException(String logTag, int logLevel, String message, Exception ex) {
        try {
            if (message == null) {
                message = "";
            }
            if (logTag.length() > 23) {
                logTag = logTag.substring(0, 22);
            }
            if (enabled) {
                switch (logLevel) {
                    case Log.DEBUG:
                        Log.d(logTag, message, ex);
                        break;
                    case Log.INFO:
                        Log.i(logTag, message, ex);
                        break;
                    case Log.WARN:
                        Log.w(logTag, message, ex);
                        break;
                    case Log.ERROR:
                        Log.e(logTag, message, ex);
                        break;
                    case Log.VERBOSE:
                    default:
                        Log.v(logTag, message, ex);
                        break;
                }
            }
        } catch (IllegalArgumentException exx) {
            if (Log.isLoggable(Logger.logTag, Log.ERROR))
                Log.e(Logger.logTag, exx.getMessage(), exx);
        }
    }
}
