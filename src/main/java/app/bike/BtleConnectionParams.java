/*
 * Connection parameters for a Bluetooth Low Energy sensor, keyed by a caller-supplied unique id
 * and tied to a BleDevice. Capabilities come from the resolved bike model rather than from the
 * device itself. Persistence stores only the device address, which the JSON constructor turns back
 * into a BleDevice through the BtleDeviceManager singleton. setAdvData keeps the newest
 * advertisement in a small holder object whose monitor guards the write.
 */
package app.bike;

import app.link.SensorType;
import app.link.Transport;
import app.log.TagLogger;
import ble.AdvData;
import ble.BleDevice;
import ble.BtleDeviceManager;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BtleConnectionParams extends ConnectionParams
{
    private static final TagLogger LOG = new TagLogger("BTLEConnectionParams");
    // ---- members ----

    private final BleDevice bluetoothDevice;

    // ---- construction ----

    public BtleConnectionParams(String uniqueId, BleDevice bluetoothDevice, SensorType sensorType)
    {
        super(Transport.BTLE, sensorType, uniqueId);
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    protected Collection capabilities()
    {
        return ConnectionCapabilities.capabilitiesFor(getDevice());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        // Beyond the parent's fields, two params are equal only when they wrap equal BleDevice
        // objects; hashCode mixes in the same device.
        if (getClass() != o.getClass()) return false;
        BtleConnectionParams that = (BtleConnectionParams)o;
        if (!bluetoothDevice.equals(that.bluetoothDevice)) return false;
        return true;
    }

    @Override
    public String typeName()
    {
        return "BTLE-" + bluetoothDevice.getAddress();
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + bluetoothDevice.hashCode();
        return result;
    }

    @Override
    public BikeModel getDevice()
    {
        // A model set on the parent wins. When it is null the parent's default model is used, and
        // that choice then drives capabilities().
        final BikeModel deviceType = getDeviceType();
        if (deviceType != null) return deviceType;
        return getDefaultDeviceType();
    }

    // ---- (de)serialization ----

    private static final String S_BLUETOOTH_DEVICE       = "bluetoothDevice";

    @Override
    protected JSONObject toJson() throws JSONException
    {
        final JSONObject json = super.toJson();
        // Only the address is written; the JSON constructor rebuilds the BleDevice from
        // BtleDeviceManager by that address.
        json.put(S_BLUETOOTH_DEVICE, this.bluetoothDevice.getAddress());
        return json;
    }

    public BleDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    public String getDisplayName()
    {
        return getDeviceName();
    }

    @Override
    public String toString()
    {
        return "BTLEConnectionParams [" + super.toString() + " " + bluetoothDevice.getAddress() + "]";
    }

    // stores the latest advertisement data for this device
    public void setAdvData(AdvData advData)
    {
        LOG.verbose("setAdvData", advData);
        // Locks the holder rather than this, so advertisement updates do not contend with locks
        // taken on the params object itself.
        synchronized(advDataHolder)
        {
            advDataHolder.advData = advData;
        }
    }

    /**
     * Created by its initializer, so the holder exists on both construction paths, including the
     * JSON one.
     */
    private final AdvDataHolder advDataHolder = new AdvDataHolder();

    private static class AdvDataHolder
    {
        AdvData advData;
    }

    // -- de-serialisation

    protected BtleConnectionParams(JSONObject json) throws JSONException
    {
        // Mirrors toJson. Any failure, checked ones included, is rethrown through sneakyThrow, so
        // only the super call throws JSONException.
        super(json);
        try
        {
            final String bluetoothAddress = json.getString(S_BLUETOOTH_DEVICE);
            this.bluetoothDevice = BtleDeviceManager.getInstance().getDevice(bluetoothAddress != null ? bluetoothAddress : "");
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
