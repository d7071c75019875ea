/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.device;

import android.os.Build;

/**
 * Whether the ads' own images can be used on this Android version.
 */
public final class DeviceCheck {

    private DeviceCheck() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
