package util;

import app.log.TagLogger;

/**
 * A TagLogger with the short level names: trace and v are verbose, i info, e error.
 */
public class Logger extends TagLogger {

    public Logger(String tag) {
        super(tag);
    }

    public void trace(Object... messages) {
        verbose(messages);
    }

    public void v(Object... messages) {
        verbose(messages);
    }

    public void i(Object... messages) {
        info(messages);
    }

    public void e(Object... messages) {
        error(messages);
    }
}
