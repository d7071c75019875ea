package app.bike;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.capability.SensorMessages.MessageType;
import app.link.SensorType;
import app.link.Transport;

/**
 * Parameters of the phone's GPS.
 */
public class GpsConnectionParams extends ConnectionParams {

    private static final Collection CAPABILITIES = Arrays.asList(MessageType.Gps);

    public GpsConnectionParams() {
        super(Transport.GPS, SensorType.GPS, "GPS");
    }

    protected GpsConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * One fix a second, whatever the distance moved.
     */
    public long getMinTimeMs() {
        return 1000;
    }

    public float getMinDistanceMeters() {
        return 0;
    }

    /**
     * Negative: fixes are not checked for their number of satellites.
     */
    public int getMinSatellites() {
        return -1;
    }

    /**
     * Zero: fixes are not checked for their accuracy.
     */
    public float getMinAccuracyMeters() {
        return 0;
    }

    /**
     * The accuracy in meters up to which the fine moving speed applies, and beyond it the coarse.
     */
    public double getMotionAccuracyCutoff() {
        return 20;
    }

    /**
     * Meters per second above which a fix of good accuracy counts as moving.
     */
    public double getMovingSpeedFine() {
        return 0.5;
    }

    /**
     * Meters per second above which a fix of poor accuracy counts as moving.
     */
    public double getMovingSpeedCoarse() {
        return 1.5;
    }

    @Override
    protected Collection capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String typeName() {
        return "GPS";
    }

    @Override
    public BikeModel getDevice() {
        return BikeModel.INTERNAL_GPS;
    }

    @Override
    public String toString() {
        return "GpsConnectionParams [" + super.toString() + "]";
    }
}
