/*
 * Static front end over android.util.Log: each method checks the class-wide level and a list of
 * ignored tags, builds a line prefixed with the calling thread's id, and passes it to the matching
 * Log call. The numbered variants (2 to 5) join a log object and further messages with single
 * spaces, and the OrError variants use the lower priority when their condition holds and ERROR
 * otherwise. assertFailed logs under the ASSERT tag without the level or tag checks, using
 * buildMessage, and then either throws or prints a stack trace.
 */
package app.log;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LogHelper {

    /**
     * When true, assertFailed throws an AssertionError after logging instead of only printing a
     * stack trace.
     */
    private static boolean throwOnAssert = false;

    /**
     * Minimum android.util.Log priority that is emitted; with the WARN default only warn and error
     * calls produce output, and the verbose, debug and info methods return before formatting
     * anything.
     */
    private static int level = Log.WARN;

    /**
     * Shared by all threads, so it is used under its own lock because DecimalFormat is not
     * synchronized.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    /**
     * Tags listed here are skipped by every level-gated method; the copy-on-write list lets
     * logging threads read it without locking.
     */
    private static CopyOnWriteArrayList ignoredTags = new CopyOnWriteArrayList();

    public static boolean isVerbose() {
        // Android priorities rise from VERBOSE to ERROR, so level <= VERBOSE holds only when the
        // lowest priority is enabled.
        return level <= Log.VERBOSE;
    }

    /**
     * The exception is thrown and caught only to print the current call stack to standard error.
     */
    public static void logStackTrace() {
        try {
            throw new Exception("Log Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The condition picks INFO when true and ERROR otherwise; each branch still applies its own
     * level and tag checks, so with level ERROR a true condition prints nothing.
     */
    public static void infoOrError(String tag, boolean infoCondition, Object message) {
        if(infoCondition) info(tag, message);
        else error(tag, message);
    }

    public static void infoOrError2(String tag, boolean infoCondition, Object logObject, Object msg) {
        if(infoCondition) info2(tag, logObject, msg);
        else error2(tag, logObject, msg);
    }

    public static void infoOrError3(String tag, boolean infoCondition, Object logObject, Object msg, Object msg2) {
        if(infoCondition) info3(tag, logObject, msg, msg2);
        else error3(tag, logObject, msg, msg2);
    }

    public static void infoOrError4(String tag, boolean infoCondition, Object logObject, Object msg, Object msg2, Object msg3) {
        if(infoCondition) info4(tag, logObject, msg, msg2, msg3);
        else error4(tag, logObject, msg, msg2, msg3);
    }

    public static void info4(String tag, Object logObject, Object msg, Object msg2, Object msg3) {
        // Formatting happens inside the check, so a suppressed call costs only the comparison and
        // the tag lookup.
        if(level <= Log.INFO && !ignoredTags.contains(tag)) {
            Log.i(tag, formatMessage4(logObject, msg, msg2, msg3));
        }
    }

    public static void info3(String tag, Object logObject, Object msg, Object msg2) {
        if(level <= Log.INFO && !ignoredTags.contains(tag)) {
            Log.i(tag, formatMessage3(logObject, msg, msg2));
        }
    }

    public static void info2(String tag, Object logObject, Object message) {
        if(level <= Log.INFO && !ignoredTags.contains(tag)) {
            Log.i(tag, formatMessage2(logObject, message));
        }
    }

    private static String formatMessage2(Object logObject, Object message) {
        // Produces "[threadId] logObject message"; null arguments appear as "null" through string
        // concatenation.
        return "["+Thread.currentThread().getId()+"] "+logObject+" "+message;
    }

    private static String formatMessage3(Object logObject, Object message, Object message2) {
        return "["+Thread.currentThread().getId()+"] "+logObject+" "+message+" "+message2;
    }

    /**
     * Single-message form, written as "[threadId] message".
     */
    public static void info(String tag, Object message) {
        if(level <= Log.INFO && !ignoredTags.contains(tag)) {
            Log.i(tag, formatMessage1(message));
        }
    }

    public static void debug(String tag, Object message) {
        if(level <= Log.DEBUG && !ignoredTags.contains(tag)) {
            Log.d(tag, formatMessage1(message));
        }
    }

    public static void debug2(String tag, Object logObject, Object message) {
        if(level <= Log.DEBUG && !ignoredTags.contains(tag)) {
            Log.d(tag, formatMessage2(logObject, message));
        }
    }

    public static void debug3(String tag, Object logObject, Object msg, Object msg2) {
        if(level <= Log.DEBUG && !ignoredTags.contains(tag)) {
            Log.d(tag, formatMessage3(logObject, msg, msg2));
        }
    }

    public static void debug4(String tag, Object logObject, Object msg, Object msg2, Object msg3) {
        if(level <= Log.DEBUG && !ignoredTags.contains(tag)) {
            Log.d(tag, formatMessage4(logObject, msg, msg2, msg3));
        }
    }

    public static void debug5(String tag, Object logObject, Object msg, Object msg2, Object msg3, Object msg4) {
        if(level <= Log.DEBUG && !ignoredTags.contains(tag)) {
            Log.d(tag, formatMessage5(logObject, msg, msg2, msg3, msg4));
        }
    }

    public static void error(String tag, Object message) {
        if(level <= Log.ERROR && !ignoredTags.contains(tag)) {
            Log.e(tag, formatMessage1(message));
        }
    }

    public static void error2(String tag, Object logObject, Object message) {
        if(level <= Log.ERROR && !ignoredTags.contains(tag)) {
            Log.e(tag, formatMessage2(logObject, message));
        }
    }

    public static void error5(String tag, Object logObject, Object msg, Object msg2, Object msg3, Object msg4) {
        if(level <= Log.ERROR && !ignoredTags.contains(tag)) {
            Log.e(tag, formatMessage5(logObject, msg, msg2, msg3, msg4));
        }
    }

    public static void warn(String tag, Object message) {
        if(level <= Log.WARN && !ignoredTags.contains(tag)) {
            Log.w(tag, formatMessage1(message));
        }
    }

    /**
     * Unlike infoOrError4, a true condition here goes to DEBUG.
     */
    public static void debugOrError4(String tag, boolean condition, Object logObject, Object msg, Object msg2, Object msg3) {
        if(condition) debug4(tag, logObject, msg, msg2, msg3);
        else error4(tag, logObject, msg, msg2, msg3);
    }

    public static void verboseOrError2(String tag, boolean condition, Object logObject, Object message) {
        // A true condition goes to VERBOSE, which prints nothing under the default WARN level,
        // while a false one prints at ERROR.
        if(condition) verbose2(tag, logObject, message);
        else error2(tag, logObject, message);
    }

    public static void verboseOrError3(String tag, boolean condition, Object logObject, Object message, Object message2) {
        if(condition) verbose3(tag, logObject, message, message2);
        else error3(tag, logObject, message, message2);
    }

    public static void verboseOrError4(String tag, boolean condition, Object logObject, Object msg, Object msg2, Object msg3) {
        if(condition) verbose4(tag, logObject, msg, msg2, msg3);
        else error4(tag, logObject, msg, msg2, msg3);
    }

    public static void verbose(String tag, Object message) {
        if(level <= Log.VERBOSE && !ignoredTags.contains(tag)) {
            Log.v(tag, formatMessage1(message));
        }
    }

    public static void verbose(String tag, Object logObject, Object message) {
        verbose2(tag, logObject, message);
    }

    public static void verbose2(String tag, Object logObject, Object message) {
        if(level <= Log.VERBOSE && !ignoredTags.contains(tag)) {
            Log.v(tag, formatMessage2(logObject, message));
        }
    }

    public static void verbose3(String tag, Object logObject, Object msg, Object msg2) {
        if(level <= Log.VERBOSE && !ignoredTags.contains(tag)) {
            Log.v(tag, formatMessage3(logObject, msg, msg2));
        }
    }

    public static void verbose4(String tag, Object logObject, Object msg, Object msg2, Object msg3) {
        if(level <= Log.VERBOSE && !ignoredTags.contains(tag)) {
            Log.v(tag, formatMessage4(logObject, msg, msg2, msg3));
        }
    }

    public static void error4(String tag, Object logObject, Object msg, Object msg2, Object msg3) {
        if(level <= Log.ERROR && !ignoredTags.contains(tag)) {
            Log.e(tag, formatMessage4(logObject, msg, msg2, msg3));
        }
    }

    public static void warn2(String tag, Object logObject, Object message) {
        if(level <= Log.WARN && !ignoredTags.contains(tag)) {
            Log.w(tag, formatMessage2(logObject, message));
        }
    }

    public static void warn3(String tag, Object logObject, Object msg, Object msg2) {
        if(level <= Log.WARN && !ignoredTags.contains(tag)) {
            Log.w(tag, formatMessage3(logObject, msg, msg2));
        }
    }

    public static void warn4(String tag, Object logObject, Object msg, Object msg2, Object msg3) {
        if(level <= Log.WARN && !ignoredTags.contains(tag)) {
            Log.w(tag, formatMessage4(logObject, msg, msg2, msg3));
        }
    }

    public static void error3(String tag, Object logObject, Object msg, Object msg2) {
        if(level <= Log.ERROR && !ignoredTags.contains(tag)) {
            Log.e(tag, formatMessage3(logObject, msg, msg2));
        }
    }

    public static void verbose5(String tag, Object logObject, Object msg, Object msg2, Object msg3, Object msg4) {
        if(level <= Log.VERBOSE && !ignoredTags.contains(tag)) {
            Log.v(tag, formatMessage5(logObject, msg, msg2, msg3, msg4));
        }
    }

    public static void assertFailed(Object... messages) {
        // The message is built before any check and written under the ASSERT tag whatever the
        // level or ignored tags.
        String buildMsg = buildMessage(messages);
        Log.e("ASSERT", buildMsg);

        // Throwing here skips the handled stack trace below, so the caller unwinds with the same
        // text.
        if (throwOnAssert)
            throw new AssertionError(buildMsg);

        // throw and catch so the stack trace is printed without failing
        try {
            throw new AssertionError("HANDLED " + buildMsg);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static String buildMessage(Object... messages) {
        StringBuilder buildMessage = new StringBuilder();
        // Parts are separated by one space and the trailing space is trimmed; Double or Float
        // values use two decimals, so ("x", 3.14159) on thread 7 gives "[7] x 3.14".
        buildMessage.append("[").append(Thread.currentThread().getId()).append("] ");
        for (Object m : messages) {
            if (m instanceof Double || m instanceof Float) {
                synchronized (LogHelper.decimalFormat) { // protect formatted statics
                    buildMessage.append(decimalFormat.format(m)).append(" ");
                }
            } else {
                buildMessage.append(m).append(" ");
            }
        }
        return buildMessage.toString().trim();
    }

    private static String formatMessage1(Object message) {
        return "[" + Thread.currentThread().getId() + "] " + message;
    }

    /**
     * The four- and five-argument forms extend the same pattern, one space between each part.
     */
    private static String formatMessage4(Object logObject, Object message, Object message2, Object message3) {
        return "[" + Thread.currentThread().getId() + "] " + logObject + " " + message + " " + message2 + " " + message3;
    }

    private static String formatMessage5(Object logObject, Object message, Object message2, Object message3, Object message4) {
        return "[" + Thread.currentThread().getId() + "] " + logObject + " " + message + " " + message2 + " " + message3 + " " + message4;
    }

    /**
     * Lets TagLogger combine the global level with its own per-instance level.
     */
    public static int getLevel() {
        return level;
    }

}
