/* Stand-in for the Google measurement SDK (Firebase Analytics), which no registry serves: events go to the log only. */
package measurement;

import android.os.Bundle;
import android.util.Log;

/**
 * The measurement SDK as the analytics connector sees it. There is no analytics service here:
 * while enabled, events and user properties are written to the log.
 */
public class MeasurementSdk {

    private static final String TAG = "MeasurementSdk";

    private volatile boolean enabled;

    public MeasurementSdk(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (enabled) Log.d(TAG, origin + " event " + name + " " + params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        if (enabled) Log.d(TAG, origin + " user property " + name + "=" + value);
    }
}
