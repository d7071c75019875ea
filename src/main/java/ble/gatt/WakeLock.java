package ble.gatt;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock taken for a while at a time, so a long transfer is not cut short by sleep.
 */
public class WakeLock {

    private final PowerManager.WakeLock wakeLock;

    public WakeLock(Context context, long defaultTimeoutMs, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(false);
    }

    /** Holds the lock for timeoutMs from now. */
    public void acquire(long timeoutMs) {
        wakeLock.acquire(timeoutMs);
    }
}
