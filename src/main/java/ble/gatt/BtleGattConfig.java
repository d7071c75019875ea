package ble.gatt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * How GATT connections behave on this phone. Large MTUs exist from Android 5 (SDK 21); packets
 * never exceed the 512 byte attribute limit less the 3 byte header. The GATT cache is refreshed
 * only when a firmware update announced that the characteristics change, and the adapter is not
 * toggled, since that drops every other connection.
 */
public class BtleGattConfig {

    public enum BtleGattRefreshMode {
        REFRESH_NEVER,
        REFRESH_ON_DFU_IMMINENT_DISCONNECT,
        REFRESH_EVERY_DISCONNECT
    }

    private final Context context;

    public BtleGattConfig(Context context) {
        this.context = context;
    }

    public BtleGattRefreshMode getBtleGattRefreshMode() {
        return BtleGattRefreshMode.REFRESH_ON_DFU_IMMINENT_DISCONNECT;
    }

    public boolean isToggleOffOnEnabled() {
        return false;
    }

    /** A scan must have seen the device before a connect only where BLE is there but old. */
    public boolean isBtlePreDiscoveryRequired() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public int getMaxPacketSizeLimit() {
        return 509;
    }

    public boolean isLargeMtuSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
