package app.bike;

import org.json.JSONException;
import org.json.JSONObject;

import app.link.SensorType;
import app.link.Transport;

/**
 * Parameters of a sensor built into the phone, read through SensorManager at the given rate
 * (one of the SensorManager.SENSOR_DELAY_ values).
 */
public abstract class BaseConnectionParams extends ConnectionParams {

    private static final String S_SENSOR_DELAY = "sensorDelay";

    private final int sensorDelay;

    protected BaseConnectionParams(SensorType sensorType, String deviceName, int sensorDelay) {
        super(Transport.INTERNAL, sensorType, deviceName);
        this.sensorDelay = sensorDelay;
    }

    protected BaseConnectionParams(JSONObject json) throws JSONException {
        super(json);
        this.sensorDelay = json.getInt(S_SENSOR_DELAY);
    }

    public int getSensorDelay() {
        return sensorDelay;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(S_SENSOR_DELAY, sensorDelay);
        return json;
    }
}
