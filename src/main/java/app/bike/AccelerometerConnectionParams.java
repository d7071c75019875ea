/*
 * Connection parameters for the device's built-in accelerometer. They advertise only the
 * Accelerometer message type and report the INTERNAL_ACCELEROMETER model. No JSON fields are
 * added: toJson and the JSON constructor defer entirely to BaseConnectionParams, so a saved entry
 * round-trips through the parent's keys alone.
 */
package app.bike;

import app.capability.SensorMessages;
import app.link.SensorType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelerometerConnectionParams extends BaseConnectionParams
{
    /**
     * A fixed list built once and returned by capabilities() for every instance.
     */
    private static final Collection CAPABILITIES = Arrays.asList(new SensorMessages.MessageType[]{ SensorMessages.MessageType.Accelerometer});

    public AccelerometerConnectionParams(final int _deviceNumber)
    {
        super(SensorType.ACCEL, "ACCELEROMETER", _deviceNumber);
    }

    @Override
    protected Collection capabilities()
    {
        return CAPABILITIES;
    }

    @Override
    public String typeName()
    {
        return "INTERNAL_ACCELEROMETER";
    }

    @Override
    public BikeModel getDevice()
    {
        return BikeModel.INTERNAL_ACCELEROMETER;
    }

    // ---- serialisation -----------------------------------------------------------------

    @Override
    protected JSONObject toJson() throws JSONException
    {
        return super.toJson();
    }

    @Override
    public String toString()
    {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    // -- de-serialisation
    protected AccelerometerConnectionParams(JSONObject json) throws JSONException
    {
        super(json);
    }
}
