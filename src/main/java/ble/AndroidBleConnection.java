/*
 * Adapts a platform BluetoothGatt handle to BleConnection. Each call becomes a logged platform
 * request whose result only says whether the request was accepted; the real outcome arrives later
 * through the callback given to connectGatt. Characteristic arguments must be
 * AndroidBleCharacteristic instances, because the methods cast to reach the platform object and
 * call assertFailed otherwise. populateCharacteristics builds the code-to-characteristic map that
 * callers pass back into the read, write and notification calls. It reads services the platform
 * has already discovered, so it only makes sense after discoverServices has completed. Most
 * methods catch exceptions, log them, and return false or do nothing.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.collections.CommandQueue;
import app.collections.CommandQueue.SendStatus;
import app.log.FormatUtils;
import app.log.LogHelper;
import ble.gatt.GattUuids;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class AndroidBleConnection implements BleConnection {
    /**
     * Platform handle for this one connection. Once close has released it, no other method here
     * should be used.
     */
    private final BluetoothGatt gatt;
    /**
     * Used as the log tag by most messages this connection writes.
     */
    private final String logTag;

    public AndroidBleConnection(BluetoothGatt gatt, String logTag) {
        this.gatt = gatt;
        this.logTag = logTag;
    }

    /**
     * Requests a disconnect but keeps the handle allocated, so close must still be called to free
     * it.
     */
    @Override public void disconnect() {
        LogHelper.verbose(logTag, ">> GATT disconnect");
        try {
            gatt.disconnect();
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT disconnect Exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Switches notifications or indications for one characteristic using three platform calls in
     * order: setCharacteristicNotification, setting the CCCD value, then writing that descriptor.
     * Returns SEND_FAIL_DONE when the inputs cannot work (the wrong wrapper type, or no CCCD).
     * Returns SEND_FAIL when a platform call refuses. SENT_OK only means the descriptor write was
     * started, not that the peripheral acknowledged it.
     */
    @Override public CommandQueue.SendStatus setupNotification(int charType, BleCharacteristic coreBleGattCharacteristic, int toType) {
        LogHelper.verbose3(logTag, ">> GATT setupNotification", GattCharacteristicTypes.getCharacteristicName(charType), NotificationType.toName(toType));
        if (!(coreBleGattCharacteristic instanceof AndroidBleCharacteristic)) {
            LogHelper.assertFailed();
            return SendStatus.SEND_FAIL_DONE;
        }
        // Enable notifications
        BluetoothGattCharacteristic androidBluetoothGattCharacteristic = ((AndroidBleCharacteristic)coreBleGattCharacteristic).getCharacteristic();
        // Client Characteristic Configuration Descriptor
        BluetoothGattDescriptor descriptor = androidBluetoothGattCharacteristic.getDescriptor(GattUuids.fromShort(0x2902));
        if (descriptor == null) {
            LogHelper.warn(logTag, "setupNotification CCCD not found");
            return SendStatus.SEND_FAIL_DONE;
        }

        // Set the value to register for notifications vs indications
        byte[] value;
        // enable stays false for any toType other than 0 or 1. For example, toType 2 writes the
        // disable value and also turns local delivery off.
        boolean enable = false;
        // toType 0 selects indications, 1 selects notifications, and every other value disables
        // both.
        switch(toType) {
            case 0: {
                value = BleDescriptorValues.enableIndicationValue;
                enable = true;
                break;
            }
            case 1: {
                value = BleDescriptorValues.enableNotificationValue;
                enable = true;
                break;
            }
            default:
                value = BleDescriptorValues.disableNotificationValue;
        }

        // Enable or disable notifications at the peripheral
        if (!gatt.setCharacteristicNotification(androidBluetoothGattCharacteristic, enable)) {
            LogHelper.error(logTag, ">> GATT setCharacteristicNotification FAILED");
            return SendStatus.SEND_FAIL;
        }

        // Enable or disable notifications at the local side
        if(!descriptor.setValue(value)) {
            LogHelper.error(logTag, ">> GATT descriptor.setValue() FAILED");
            return SendStatus.SEND_FAIL;
        }

        // And pass it along to the peripheral
        int originalWriteType = androidBluetoothGattCharacteristic.getWriteType();
        androidBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean ok =gatt.writeDescriptor(descriptor);
        androidBluetoothGattCharacteristic.setWriteType(originalWriteType);
        // Checked only after the write type has been restored, so a failed write never leaves the
        // characteristic on the default type.
        if(!ok) {
            LogHelper.error(logTag, ">> GATT writeDescriptor FAILED");
            return SendStatus.SEND_FAIL;
        }
        return SendStatus.SENT_OK;
    }

    /**
     * true means discovery started. The services are reported through the GATT callback, and only
     * after that can populateCharacteristics read them.
     */
    @Override public boolean discoverServices() {
        try {
            boolean ok = gatt.discoverServices();
            LogHelper.verboseOrError2(logTag, ok, ">> GATT discoverServices", FormatUtils.okOrFailed(ok));
            return ok;
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT discoverServices Exception", ex);
            ex.printStackTrace();
        }
        return false;
    }

    @Override public void close() {
        LogHelper.verbose(logTag, ">> GATT close");
        try {
            gatt.close();
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT close Exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the 1M PHY for both transmit and receive, with no coding preference. The outcome is
     * not reported here.
     */
    @Override public void setPreferredPhy1M() {
        LogHelper.verbose(logTag, ">> GATT setPreferredPhy1M");
        try {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT setPreferredPhy1M Exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * true only means the RSSI read was queued; the value itself arrives through the callback.
     */
    @Override public boolean readRemoteRssi() {
        try {
            boolean ok = gatt.readRemoteRssi();
            LogHelper.verboseOrError2(logTag, ok, ">> GATT readRemoteRssi", FormatUtils.okOrFailed(ok));
            return ok;
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT readRemoteRssi Exception", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Found by reflection because the method is not in the public API. Any failure to look it up
     * or invoke it is caught and gives false.
     */
    @Override public boolean refresh() {
        boolean ok =false;
        try {
            // hidden BluetoothGatt method that clears the cached services
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null)
                ok = (boolean) (Boolean) localMethod.invoke(gatt, new Object[0]);
            LogHelper.verboseOrError2(logTag, ok, ">> GATT refresh", FormatUtils.okOrFailed(ok));
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT refresh Exception", ex);
            ex.printStackTrace();
        }
        return ok;
    }

    /**
     * charType is not used. The bytes written are whatever was last set on the characteristic with
     * setValue, and its current write type applies.
     */
    @Override public boolean writeCharacteristic(int charType, BleCharacteristic characteristic) {
        if (!(characteristic instanceof AndroidBleCharacteristic)) {
            LogHelper.assertFailed();
            return false;
        }

        AndroidBleCharacteristic androidCharacteristic = (AndroidBleCharacteristic)characteristic;
        try {
            return gatt.writeCharacteristic(androidCharacteristic.getCharacteristic());
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT writeCharacteristic Exception", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the map first, so if the service list is missing the map ends empty rather than
     * holding stale entries. Keys are type codes, so when two services expose the same code, the
     * one met later replaces the earlier entry. UUIDs that create rejects are skipped and logged.
     */
    @Override public void populateCharacteristics(Map<Integer, BleCharacteristic> populateInto) {
        LogHelper.verbose(logTag, "populateCharacteristics");
        populateInto.clear();
        List<BluetoothGattService> rawServices = gatt.getServices();
        if (rawServices==null) {
            LogHelper.warn(logTag, "populateCharacteristics no rawServices");
            return;
        }
        for (BluetoothGattService rawService : rawServices) {
            List<BluetoothGattCharacteristic> rawCharacteristics = rawService.getCharacteristics();
            if (rawCharacteristics==null)
                continue;
            for (BluetoothGattCharacteristic rawCharacteristic : rawCharacteristics) {
                BleCharacteristic wrappedCharacteristic = AndroidBleCharacteristic.create(rawCharacteristic);
                if (wrappedCharacteristic != null) {
                    LogHelper.verbose2("populateCharacteristics", wrappedCharacteristic, PropertyFlags.describe(wrappedCharacteristic.getProperties()));
                    int type = wrappedCharacteristic.getCode();
                    populateInto.put(type, wrappedCharacteristic);
                } else
                    LogHelper.verbose("populateCharacteristics unsupported characteristic", rawCharacteristic.getUuid());
            }
        }

        // BOLT_FILE takes precedence over BOLT_FIT
        if (populateInto.containsKey(GattCharacteristicTypes.BOLT_FILE)) {
            populateInto.remove(GattCharacteristicTypes.BOLT_FIT);
            LogHelper.verbose(logTag, "populateCharacteristics BOLT_FILE found, ignoring BOLT_FIT");
        }
    }

    /**
     * true means the request was sent. The negotiated MTU, which may be smaller than mtu, arrives
     * through the callback.
     */
    @Override public boolean requestMtu(int mtu) {
        try {
            boolean ok = gatt.requestMtu(mtu);
            LogHelper.verboseOrError3(logTag, ok, ">> GATT requestMtu", mtu, FormatUtils.okOrFailed(ok));
            return ok;
        } catch (Exception ex) {
            LogHelper.error2(logTag, ">> GATT requestMtu Exception", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike most calls here, this has no try/catch, so a platform exception reaches the caller.
     * The value read arrives through the callback, not in the return.
     */
    @Override public boolean readCharacteristic(int charType, BleCharacteristic characteristic) {
        if (!(characteristic instanceof AndroidBleCharacteristic)) {
            LogHelper.assertFailed();
            return false;
        }
        AndroidBleCharacteristic androidCharacteristic = (AndroidBleCharacteristic)characteristic;
        boolean ok = gatt.readCharacteristic(androidCharacteristic.getCharacteristic());
        LogHelper.verboseOrError3(logTag, ok, ">> GATT readCharacteristic", GattCharacteristicTypes.getCharacteristicName(charType), FormatUtils.okOrFailed(ok));
        return ok;
    }
}
