/*
 * Follows adapter state broadcasts and gives subclasses both the new state and the one before it,
 * with the starting state seeded from the adapter in onStart.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.broadcast.BroadcastListener;
import app.log.LogHelper;

public abstract class BluetoothStateListener extends BroadcastListener {
    /**
     * Stays -1 until onStart seeds it or the first broadcast arrives, so subclasses may receive -1
     * as lastState.
     */
    private int lastState = -1;

    /**
     * A missing EXTRA_STATE gives -1, which is passed on and then stored as the next lastState.
     * lastState is updated only after onStateChanged returns, so the callback sees the previous
     * value.
     */
    @Override final protected void onReceive(String action, Intent intent) {
        switch(action)
        {
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                onStateChanged(state, lastState);
                lastState = state;
                break;
            }
            default:
                LogHelper.error3("BluetoothIntentListener", "onReceive action", action, "FAILED");
        }
    }

    @Override final protected void configureFilter(IntentFilter filter) { filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        // Seeds lastState from the adapter's current state, so the first broadcast reports a real
        // prior state. Any value outside the four listed states becomes -1.
        switch(BtleDeviceManager.getAdapter().getState()) {
            case BluetoothAdapter.STATE_OFF: lastState = BluetoothAdapter.STATE_OFF; break;
            case BluetoothAdapter.STATE_ON: lastState = BluetoothAdapter.STATE_ON; break;
            case BluetoothAdapter.STATE_TURNING_ON: lastState = BluetoothAdapter.STATE_TURNING_ON; break;
            case BluetoothAdapter.STATE_TURNING_OFF: lastState = BluetoothAdapter.STATE_TURNING_OFF; break;
            default: lastState = -1; break;
        }
    }

    protected abstract void onStateChanged(int newState, int lastState);
}
