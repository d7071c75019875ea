/* Stand-in for Firebase Crashlytics internals, which no registry serves. */
package E2;

import android.util.Log;

/**
 * The Crashlytics logger.
 */
public final class SqlCursor {

    private static final SqlCursor logger = new SqlCursor();

    private SqlCursor() {
    }

    public static SqlCursor getLogger() {
        return logger;
    }

    public void debug(String message) {
        Log.d("FirebaseCrashlytics", message);
    }

    public void warn(String message) {
        Log.w("FirebaseCrashlytics", message);
    }
}
