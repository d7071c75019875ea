/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.resource;

import android.util.Log;

/**
 * Reports the ads' missing resources.
 */
public final class ResourceLog {

    private ResourceLog() {
    }

    public static void log(String message) {
        Log.w("Ads", message);
    }
}
