/*
 * Simulates a heart rate strap. Each sample reads the rate off a ramp curve at the sample's
 * timeNanos and hands it to HeartrateHelper as a two-byte measurement. Samples are dropped with a
 * logged error until initHelper has created and registered the helper.
 */
package sim;

import android.content.Context;

import activity.download.HeartrateHelper;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import app.packet.heartrate.HeartrateBroadcastPacket;
import curve.Curve;
import curve.RampCurve;

/**
 * Simulated heart rate strap: one heart rate measurement per sample.
 */
public class SimFieldN extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.HEARTRATE, BikeModel.WAHOO_TICKR, "HR-1");

    /** Heart rate rises from 90 to 150 bpm over ten minutes. */
    private final Curve bpmCurve = new RampCurve(90.0, 150.0, 600000);

    /**
     * Null until initHelper runs.
     */
    private HeartrateHelper helper = null;

    public SimFieldN(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    /**
     * Left empty because this strap reports only from onSample.
     */
    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        if (helper == null) {
            LogHelper.error("SIMDeviceHeartrate", "simHelperHeartrate no helper");
            return;
        }
        // A heart rate measurement: flags 0 (rate as one byte), then the rate.
        int bpm = (int) bpmCurve.valueAt(timeNanos);
        // The cast to int truncates the curve's value, so 120.7 is sent as 120. Both ends of the
        // ramp, 90 and 150, fit in the single byte that flags 0 selects.
        HeartrateBroadcastPacket packet = new HeartrateBroadcastPacket(new byte[] { 0, (byte) bpm });
        LogHelper.verbose2("SIMDeviceHeartrate", "SIMULATING", packet);
        helper.onPacket(packet);
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceHeartrate";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new HeartrateHelper(device);
        registerHelper(helper);
    }
}
