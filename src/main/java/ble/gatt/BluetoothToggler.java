/*
 * Turns Bluetooth off and back on through two chained delayed tasks on a main-thread Handler. The
 * first task disables the adapter after delayMs. Only if that succeeds does it schedule the enable
 * offMs later, and the outcome is logged under a tag that carries the given name.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.log.LogHelper;
import ble.BtleDeviceManager;

/**
 * Turns the Bluetooth adapter off and, offMs later, on again, which clears a stale GATT cache on
 * phones whose refresh call does not.
 */
class BluetoothToggler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int offMs;
    private final String tag;

    BluetoothToggler(Context context, int offMs, String name) {
        this.offMs = offMs;
        this.tag = "BluetoothToggler-" + name;
    }

    /**
     * Example: toggleOffOn(1000) with offMs 3000 disables at about 1 s and re-enables at about 4
     * s. Both steps run on the main thread.
     */
    void toggleOffOn(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final BluetoothAdapter adapter = BtleDeviceManager.getAdapter();
                // No enable step is scheduled when there is no adapter or disable() returns false.
                if (adapter == null || !adapter.disable()) {
                    LogHelper.error(tag, "toggleOffOn disable FAILED");
                    return;
                }
                // offMs is measured from when disable was requested, not from when the adapter
                // reports it is off.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.infoOrError2(tag, adapter.enable(), "toggleOffOn enable", "");
                    }
                }, offMs);
            }
        }, delayMs);
    }
}
