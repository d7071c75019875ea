/*
 * Base description of a sensor connection: its transport, sensor type and device name, with JSON
 * round-tripping and a last-seen RSSI record. A subclass supplies its capabilities, type name and
 * model. fromJson picks the subclass from the stored transport and, for internal sensors, from the
 * sensor type. Equality and hash use only transport and sensor type, so the static RSSI maps hold
 * one entry per such pair, shared by connections with different device names.
 */
package app.bike;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.link.SensorType;
import app.link.Transport;
import app.log.LogHelper;
import app.log.TagLogger;
import app.time.TimeUtils;

public abstract class ConnectionParams {
    // last RSSI value and the time it was recorded, keyed by connection params
    private static final ConcurrentHashMap rssiValues = new ConcurrentHashMap();
    private static final ConcurrentHashMap rssiTimes = new ConcurrentHashMap();
    private static final TagLogger log = new TagLogger("ConnectionParams");
    private final String deviceName;

    private final BikeModel deviceType;
    private final BikeModel defaultDeviceType;
    private final Transport networkType;
    private final SensorType sensorType;
    private boolean active;


    protected abstract Collection capabilities();

    public abstract String typeName();

    public abstract BikeModel getDevice();


    /**
     * A null name becomes an empty string with no model. Otherwise the model is looked up from the
     * name and may override the sensor type passed in.
     */
    protected ConnectionParams(Transport networkType, SensorType sensorType, String deviceName) {
        this.networkType = networkType;
        if (deviceName != null) {
            this.deviceName = deviceName;
            this.deviceType = BikeModel.fromDeviceName(deviceName);
        } else {
            this.deviceName = "";
            this.deviceType = null;
        }

        this.sensorType = resolveSensorType(sensorType, this.deviceType);
        // This is derived from the resolved sensor type, so for an overriding model it follows the
        // overriding type.
        this.defaultDeviceType = BikeModel.fromSensorType(this.sensorType);
    }

    /**
     * Example: a model in the first case yields BIKE_SPEED whatever sensor type was passed in; a
     * null or unlisted model keeps the type passed in.
     */
    protected static SensorType resolveSensorType(SensorType sensorType, BikeModel deviceType) {
        if (deviceType == null) {
            return sensorType;
        }
        switch (deviceType) {
            case WAHOO_RPM_SPEED:
                return SensorType.BIKE_SPEED;
            case WAHOO_RPM:
                return SensorType.BIKE_CADENCE;
            case WAHOO_KICKR:
            case WAHOO_KICKR_SNAP:
                return SensorType.FITNESS_EQUIP;
            case TACX_NEO:
                return SensorType.FITNESS_EQUIP;
            default:
                return sensorType;
        }
    }


    /**
     * Reads the already-resolved sensor type written by toJson instead of calling
     * resolveSensorType again. Any failure, including a missing key or an unknown enum name, is
     * logged and rethrown as a JSONException carrying only the message.
     */
    protected ConnectionParams(JSONObject json) throws JSONException {
        try {
            this.networkType = Transport.valueOf(json.getString("networkType"));
            this.sensorType = SensorType.valueOf(json.getString("sensorType"));
            this.defaultDeviceType = BikeModel.fromSensorType(this.sensorType);
            this.deviceName = json.getString("deviceName");
            this.deviceType = BikeModel.fromDeviceName(this.deviceName);
        } catch (Exception e) {
            String message = e.getMessage();
            log.error("construct", e);
            e.printStackTrace();
            throw new JSONException(message);
        }
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final Transport getNetworkType() {
        return this.networkType;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both use only networkType and sensorType.
        return ((this.networkType.hashCode() + 31) * 31) + this.sensorType.hashCode();
    }

    protected final BikeModel getDeviceType() {
        return this.deviceType;
    }

    public BikeModel getDefaultDeviceType() {
        return this.defaultDeviceType;
    }

    public final int getRssi() {
        Integer ret = (Integer) rssiValues.get(this);
        // Returns 0 until setRssi has been called on an equal instance.
        return ret != null ? ret : 0;
    }

    public final long getLastRssiTime() {
        Long ret = (Long) rssiTimes.get(this);
        if (ret == null) {
            // A connection that was never measured reads as the largest possible age, so any
            // comparison against a maximum age finds it too old.
            return Long.MAX_VALUE;
        }
        return TimeUtils.elapsedSince(ret);
    }

    public final SensorType getSensorType() {
        return this.sensorType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so instances of two different subclasses are never equal,
        // even with the same transport and sensor type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionParams other = (ConnectionParams) obj;
        if (this.networkType != other.networkType) {
            return false;
        }
        return this.sensorType == other.sensorType;
    }

    public boolean isActive() {
        return this.active;
    }

    public final String serialize() {
        try {
            String ret = toJson().toString();
            log.info("serialize", ret);
            return ret;
        } catch (JSONException e) {
            log.logStackTrace("serialize", e.getMessage());
            // Callers get null on failure and must handle it.
            return null;
        }
    }

    public final boolean setRssi(int rssi) {
        log.verbose("setRssi", Integer.valueOf(rssi));
        // The comparison happens before the store, so the result says whether the value changed. A
        // first call with 0 returns false because getRssi defaults to 0; a first call with -60
        // returns true.
        boolean ret = getRssi() != rssi;
        rssiValues.put(this, Integer.valueOf(rssi));
        // The timestamp is refreshed even when the value is unchanged.
        rssiTimes.put(this, TimeUtils.now());
        return ret;
    }

    /**
     * Subclasses extend this object; the three keys written here are the ones the JSON constructor
     * and fromJson read back.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("networkType", getNetworkType().name());
        json.put("sensorType", getSensorType().name());
        json.put("deviceName", getDeviceName());
        return json;
    }

    @Override
    public String toString() {
        return getDeviceName() + ' ' + this.sensorType;
    }


    public Collection getAvailableCapabilities(Context context) {
        // Copied so the stored capabilities go into a new set, leaving the subclass's collection,
        // which may be fixed-size, untouched.
        HashSet s = new HashSet(capabilities());
        CapabilityStore.populate(context, this, s);
        return s;
    }

    static ConnectionParams fromJson(JSONObject json) {
        try {
            // An unknown transport name makes valueOf throw, and the outer catch turns that into
            // null.
            Transport transport = Transport.valueOf(json.getString("networkType"));
            if (transport == null) {
                LogHelper.error("ConnectionParams", "networkType is null");
                return null;
            }
            switch (transport) {
                case BTLE:
                    return new BtleConnectionParams(json);
                case SIM:
                    return new DeviceInfoImpl(json);
                case ANT:
                case ANT_SHIMANO:
                case ANT_PIONEER:
                    return new AntConnectionParams(json);
                case GPS:
                    return new GpsConnectionParams(json);
                // Internal sensors share one transport, so the sensor type picks the subclass;
                // only accelerometer, temperature and barometer are handled.
                case INTERNAL:
                    SensorType sensorType = SensorType.valueOf(json.getString("sensorType"));
                    if (sensorType == null) {
                        LogHelper.error("ConnectionParams", "sensorType is null");
                        return null;
                    }
                    switch (sensorType) {
                        case ACCEL:
                            return new AccelerometerConnectionParams(json);
                        case TEMP:
                            return new TemperatureSensor(json);
                        case BAROM:
                            return new BarometerConnectionParams(json);
                        default:
                            LogHelper.assertFailed(sensorType);
                            return null;
                    }
                default:
                    LogHelper.assertFailed(transport);
                    // The exception raised here is caught below, so an unexpected transport also
                    // yields null.
                    throw null;
            }
        } catch (Exception e) {
            log.logStackTrace("deserialize", e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on malformed JSON or on any failure inside fromJson.
     */
    public static ConnectionParams deserialize(String serialized) {
        try {
            ConnectionParams params = fromJson(new JSONObject(serialized));
            return params;
        } catch (JSONException e) {
            log.logStackTrace("deserialize", e.getMessage());
            return null;
        }
    }
}
