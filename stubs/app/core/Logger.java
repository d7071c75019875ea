/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.core;

/**
 * The ads client's utilities, one instance for the process.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger instance() {
        return INSTANCE;
    }
}
