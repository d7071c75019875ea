/*
 * Wraps LogHelper for one tag: each instance method checks both the global LogHelper level and its
 * own level, builds the message with buildMessage and hands it to the LogHelper method of the same
 * priority, which checks the global level and ignored tags again. withPrefix attaches a fixed
 * prefix shown in brackets after the thread id. Instance methods are synchronized on the logger,
 * so lines from one TagLogger are built and passed on one at a time.
 */
package app.log;

import android.util.Log;

import java.text.DecimalFormat;

/**
 * Logger bound to a tag, with an optional prefix for its messages.
 */
public class TagLogger {

    /**
     * Source of the bracketed prefix text, asked on every message, so a provider may return
     * different text between lines.
     */
    public interface PrefixProvider {
        String getLogPrefix();
    }

    private class PrefixHolder implements PrefixProvider {

        final String prefix;

        public PrefixHolder(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }

    private static final DecimalFormat numberFormat = new DecimalFormat("0.00");

    /**
     * With prefix "cam" and messages ("open", 2.0) on thread 7 this yields "[7] [cam] open 2.00";
     * without a provider the prefix part is left out.
     */
    public static String buildMessage(TagLogger.PrefixProvider prefixProvider, Object... messages) {
        StringBuilder buildMessage = new StringBuilder();
        buildMessage.append("[").append(Thread.currentThread().getId()).append("] ");
        if (prefixProvider != null)
            buildMessage.append("[").append(prefixProvider.getLogPrefix()).append("] ");
        for (Object m : messages) {
            if (m instanceof Double || m instanceof Float) {
                synchronized (TagLogger.numberFormat) { // protect formatted statics
                    buildMessage.append(numberFormat.format(m)).append(" ");
                }
            } else {
                buildMessage.append(m).append(" ");
            }
        }
        return buildMessage.toString().trim();
    }

    public static synchronized void assertFailed(Object... messages) {
        LogHelper.assertFailed(messages);
    }

    private final String tag;

    private PrefixProvider prefixProvider;
    /**
     * -1 is below every Android priority constant, so each level <= check against it passes.
     */
    private int level = -1; // -1 leaves the decision to the global level

    public TagLogger(String tag) {
        // Spaces become hyphens, so "Data Logger" is logged under "Data-Logger".
        this.tag = tag.replaceAll(" ", "-");
    }

    public synchronized void debug(Object... messages) {
        if (LogHelper.getLevel() <= Log.DEBUG && level <= Log.DEBUG) {
            LogHelper.debug(tag, buildMessage(prefixProvider, messages));
        }
    }

    /**
     * A true flag routes to debug, a false one to error.
     */
    public synchronized void debugOrError(boolean infoTrueErrorOtherwise, Object... messages) {
        if (infoTrueErrorOtherwise) {
            debug(messages);
        } else {
            error(messages);
        }
    }

    public synchronized void error(Object... messages) {
        if (LogHelper.getLevel() <= Log.ERROR && level <= Log.DEBUG) {
            LogHelper.error(tag, buildMessage(prefixProvider, messages));
        }
    }

    /**
     * The messages are logged at error first, then a freshly thrown exception prints the call
     * stack to standard error.
     */
    public synchronized void logStackTrace(Object... messages) {
        error(messages);
        try {
            throw new Exception("Logger Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized String getTag() {
        return tag;
    }

    public synchronized void info(Object... messages) {
        if (LogHelper.getLevel() <= Log.INFO && level <= Log.INFO) {
            LogHelper.info(tag, buildMessage(prefixProvider, messages));
        }
    }

    public synchronized void infoOrError(boolean infoTrueErrorOtherwise, Object... messages) {
        if (infoTrueErrorOtherwise) {
            info(messages);
        } else {
            error(messages);
        }
    }

    public synchronized boolean isVerbose() {
        return LogHelper.getLevel() <= Log.VERBOSE && level <= Log.VERBOSE;
    }

    /**
     * Replaces any earlier prefix and returns the same logger, so it can be chained after the
     * constructor.
     */
    public synchronized TagLogger withPrefix(String prefix) {
        this.prefixProvider = new PrefixHolder(prefix);
        return this;
    }

    public synchronized void verbose(Object... messages) {
        if (isVerbose()) {
            LogHelper.verbose(tag, buildMessage(prefixProvider, messages));
        }
    }

    public synchronized void verboseOrError(boolean infoTrueErrorOtherwise, Object... messages) {
        if (infoTrueErrorOtherwise) {
            verbose(messages);
        } else {
            error(messages);
        }
    }

    public synchronized void warn(Object... messages) {
        if (LogHelper.getLevel() <= Log.WARN && level <= Log.WARN) {
            LogHelper.warn(tag, buildMessage(prefixProvider, messages));
        }
    }

}
