package platform;

import android.os.Build;

/**
 * The Android version the app runs on.
 */
public final class Sdk {

    private Sdk() {
    }

    public static boolean atLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}
