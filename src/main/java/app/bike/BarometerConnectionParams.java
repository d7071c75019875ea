/*
 * Describes the built-in barometer as a connection whose only capability is pressure.
 * ConnectionParams.fromJson restores it for internal BAROM sensors, and its type name selects the
 * preferences file that CapabilityStore uses for it.
 */
package app.bike;

import app.capability.SensorMessages.MessageType;
import app.link.SensorType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BarometerConnectionParams extends BaseConnectionParams {
    /**
     * This is a fixed-size shared list; ConnectionParams.getAvailableCapabilities copies it into a
     * HashSet before merging stored capabilities, so this list is never modified.
     */
    private static final Collection capabilities = Arrays.asList(MessageType.PressureCapability);


    public BarometerConnectionParams(int uid) {
        super(SensorType.BAROM, "BAROMETER", uid);
    }

    @Override
    protected Collection capabilities() {
        return capabilities;
    }


    @Override
    public String typeName() {
        return "INTERNAL_BAROMETER";
    }

    @Override
    public BikeModel getDevice() {
        return BikeModel.INTERNAL_BAROMETER;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

    protected BarometerConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }
}
