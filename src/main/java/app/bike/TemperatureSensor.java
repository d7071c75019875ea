/*
 * Describes a phone temperature sensor by its Android sensor type, on top of the base parameters
 * and a sensor delay. The type number goes into the type name, equality, hash code and the JSON
 * form under androidSensorType. So two sensors that differ only in type stay distinct.
 */
package app.bike;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.capability.SensorMessages.MessageType;
import app.link.SensorType;

/**
 * Parameters of a phone temperature sensor, keyed by its Android sensor type, so that the
 * device and the ambient sensor stand side by side.
 */
public class TemperatureSensor extends BaseConnectionParams {

    private static final Collection CAPABILITIES = Arrays.asList(MessageType.TemperatureCapability);

    private static final String S_ANDROID_SENSOR_TYPE = "androidSensorType";

    private final int androidSensorType;

    public TemperatureSensor(int androidSensorType, int sensorDelay) {
        super(SensorType.TEMP, "TEMPERATURE", sensorDelay);
        this.androidSensorType = androidSensorType;
    }

    protected TemperatureSensor(JSONObject json) throws JSONException {
        super(json);
        // getInt throws JSONException when the key is absent, so JSON written without
        // androidSensorType cannot be read back.
        this.androidSensorType = json.getInt(S_ANDROID_SENSOR_TYPE);
    }

    /**
     * Sensor.TYPE_TEMPERATURE or Sensor.TYPE_AMBIENT_TEMPERATURE.
     */
    public int getAndroidSensorType() {
        return androidSensorType;
    }

    @Override
    protected Collection capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String typeName() {
        // A type value n gives "INTERNAL_TEMPERATURE_n", so each sensor type has its own name.
        return "INTERNAL_TEMPERATURE_" + androidSensorType;
    }

    @Override
    public BikeModel getDevice() {
        return BikeModel.INTERNAL_TEMPERATURE;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(S_ANDROID_SENSOR_TYPE, androidSensorType);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((TemperatureSensor) o).androidSensorType == androidSensorType;
    }

    @Override
    public int hashCode() {
        // Mixing in the type keeps hashCode consistent with equals, which compares it too.
        return 31 * super.hashCode() + androidSensorType;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + " " + androidSensorType + "]";
    }
}
