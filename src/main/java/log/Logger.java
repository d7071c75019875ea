/*
 * Forwards tagged log calls to LogHelper at five levels, building one message from the parts
 * first. Each method joins its parts with LogHelper.buildMessage and hands the result to the
 * LogHelper method of its level. The class holds no state and cannot be instantiated.
 */
package log;

import app.log.LogHelper;

/**
 * Tagged log lines whose parts are joined by LogHelper.buildMessage. The Args, Values and Data
 * forms differ only in name.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * The trace level maps to LogHelper.verbose, so trace and the verbose forms end up at the same
     * level.
     */
    public static void trace(String tag, Object... parts) {
        LogHelper.verbose(tag, LogHelper.buildMessage(parts));
    }

    public static void debug(String tag, Object... parts) {
        LogHelper.debug(tag, LogHelper.buildMessage(parts));
    }

    /**
     * Each named variant passes its parts unchanged to the plain method of its level, so the
     * output is identical.
     */
    public static void debugArgs(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void verboseArgs(String tag, Object... parts) {
        trace(tag, parts);
    }

    public static void verboseValues(String tag, Object... parts) {
        trace(tag, parts);
    }

    public static void info(String tag, Object... parts) {
        LogHelper.info(tag, LogHelper.buildMessage(parts));
    }

    public static void infoArgs(String tag, Object... parts) {
        info(tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        LogHelper.warn(tag, LogHelper.buildMessage(parts));
    }

    public static void warnArgs(String tag, Object... parts) {
        warn(tag, parts);
    }

    public static void warnValues(String tag, Object... parts) {
        warn(tag, parts);
    }

    public static void error(String tag, Object... parts) {
        LogHelper.error(tag, LogHelper.buildMessage(parts));
    }

    public static void errorArgs(String tag, Object... parts) {
        error(tag, parts);
    }

    public static void errorValues(String tag, Object... parts) {
        error(tag, parts);
    }

    public static void errorData(String tag, Object... parts) {
        error(tag, parts);
    }

    /** Verbose when ok, else an error. */
    public static void log(String tag, boolean ok, Object... parts) {
        // A true flag goes to trace, so successes land at the verbose level while failures are
        // always logged as errors.
        if (ok) {
            trace(tag, parts);
        } else {
            error(tag, parts);
        }
    }
}
