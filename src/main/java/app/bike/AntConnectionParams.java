/*
 * Connection parameters for a sensor reached over an ANT-family radio, identified by its
 * AntSensorType and device number. The constructor derives the transport, the sensor class and a
 * "short name:device number" key from the type. Most queries (capabilities, model, vendor, type
 * id) are forwarded to that enum. toJson and the JSON constructor persist the type by its
 * serialized name together with the device and transmission numbers. equals and hashCode both
 * cover the parent's state plus type and device number, so the transmission type plays no part in
 * identity.
 */
package app.bike;

import ant.service.NetworkType;
import app.config.ConfigFiles;
import app.log.LogHelper;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class AntConnectionParams extends ConnectionParams
{
    private final AntSensorType antSensorType;
    private final int deviceNumber;
    private final int transmissionType;

    public AntConnectionParams(AntSensorType key, int deviceNumber, int transmissionType)
    {
        super(key.getConnectionType(), key.getSensorClass(), buildKey(key, deviceNumber));
        this.antSensorType = key;
        this.deviceNumber = deviceNumber;
        this.transmissionType = transmissionType;
    }

    /**
     * The key joins the short name and the device number; for example, heart rate device 12345
     * gives "HRM:12345". The same pair always yields the same key.
     */
    public static String buildKey(AntSensorType key, int deviceNumber)
    {
        return key.getShortName() + ":" + deviceNumber;
    }

    @Override
    protected Collection capabilities()
    {
        return antSensorType.getCapabilities();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        // The class check keeps a subclass or another params type from comparing equal, even when
        // the parent's fields agree.
        if (getClass() != o.getClass()) return false;
        AntConnectionParams that = (AntConnectionParams)o;
        if (this.antSensorType != that.antSensorType) return false;
        // Transmission type is not compared, so two entries that differ only in it are equal.
        // hashCode leaves it out as well, which keeps the two methods consistent.
        return this.deviceNumber == that.deviceNumber;
    }

    @Override
    public String typeName()
    {
        // Example: heart rate strap 12345 gives the network's display name followed by
        // "-ANTPLUS_HEART_RATE_SENSOR-12345".
        return getNetworkType().getDisplayName() + "-" + antSensorType.getSerializedName() + "-" + getDeviceNumber();
    }


    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + antSensorType.hashCode();
        result = 31 * result + deviceNumber;
        return result;
    }

    @Override
    public BikeModel getDevice()
    {
        return antSensorType.getDeviceType();
    }

    @Override
    public boolean isActive()
    {
        // A true from the parent wins; otherwise the answer depends on the sensor type alone.
        if (super.isActive()) return true;
        switch(antSensorType)
        {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return true;
            // These types count as active only when a config file named after the short name
            // exists. For example, the name ends in "_FE" for fitness equipment and "_DI2" for the
            // Shimano type.
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_TYRE_PRESSURE:
            case SHIMANO_DI2:
                final String cfgFile = "/sdcard/cfg_ANTConnectionParams_Crux_" + antSensorType.getShortName();
                return ConfigFiles.exists(cfgFile);
            // Reached only by a constant not listed above, which is then reported inactive.
            default:
                return false;
        }
    }

    // ---- (de)serialization ----

    private static final String S_ANT_SENSOR_TYPE_KEY         = "antSensorTypeSerialized";
    private static final String S_DEVICE_NUMBER               = "deviceNumber";
    private static final String S_TRANSMISSION_TYPE           = "transmissionType";

    @Override
    protected JSONObject toJson() throws JSONException
    {
        final JSONObject json = super.toJson();
        // The serialized name is stored, not the enum name, so the stored text depends on
        // getSerializedName and fromSerializedName agreeing.
        json.put(S_ANT_SENSOR_TYPE_KEY, this.antSensorType.getSerializedName());
        json.put(S_DEVICE_NUMBER, this.deviceNumber);
        json.put(S_TRANSMISSION_TYPE, this.transmissionType);
        return json;
    }

    public NetworkType getVendor()
    {
        return getAntSensorType().getVendor();
    }

    public AntSensorType getAntSensorType()
    {
        return antSensorType;
    }

    @Override
    public String toString()
    {
        return "ANTConnectionParams [" + antSensorType.getShortName() + ":" + deviceNumber + ":" + transmissionType + "]";
    }

    public int getDeviceNumber()
    {
        return deviceNumber;
    }

    public int getDeviceTypeId()
    {
        return antSensorType.getDeviceTypeId();
    }


    public int getTransmissionType()
    {
        return transmissionType;
    }

    public boolean isStandardProfile()
    {
        // Separates the ANT+ standard profiles from the Shimano and Pioneer ones. Unlike isActive,
        // it asserts on an unlisted constant before returning false.
        switch(antSensorType)
        {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
                return true;

            case SHIMANO_DI2:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return false;

            default:
                LogHelper.assertFailed(antSensorType);
                return false;
        }
    }

    // -- de-serialisation
    protected AntConnectionParams(JSONObject json) throws JSONException
    {
        // Reads what toJson writes. Sensor type and device number are required, and an unknown
        // type name raises JSONException. Any failure, checked ones included, leaves through
        // sneakyThrow; only the super call throws JSONException.
        super(json);
        try
        {
            final String antSensorTypeKey = json.getString(S_ANT_SENSOR_TYPE_KEY);
            final AntSensorType type = AntSensorType.fromSerializedName(antSensorTypeKey);
            if (type != null)
            {
                this.antSensorType = type;
                // getInt throws JSONException when the device number is absent or not numeric, and
                // that aborts the whole read through the outer catch.
                this.deviceNumber = json.getInt(S_DEVICE_NUMBER);
                int transmissionType = 0;
                try
                {
                    // optional field, defaults to 0 when absent
                    transmissionType = json.getInt(S_TRANSMISSION_TYPE);
                }
                catch(JSONException e)
                { }

                this.transmissionType = transmissionType;
            }
            else
                throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeKey);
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
