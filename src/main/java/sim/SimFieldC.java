/*
 * Simulates a running footpod. On each sample it reads speed and cadence off two ramp curves, adds
 * to a running distance and encodes all three as a running speed and cadence measurement for
 * RscmHelper. The distance and the previous sample time are state carried between samples. Samples
 * are dropped with an error until initHelper has registered the helper.
 */
package sim;

import android.content.Context;

import activity.download.RscmHelper;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import app.rscm.RscmPacket;
import curve.Curve;
import curve.RampCurve;

/**
 * Simulated running footpod: one running speed and cadence measurement per sample, with the
 * total distance.
 */
public class SimFieldC extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.FOOTPOD, BikeModel.GENERIC_FOOTPOD, "RUN-1");

    /** Speed ramps from 2.5 to 3.5 m/s and cadence from 160 to 176 steps a minute. */
    private final Curve speedCurve = new RampCurve(2.5, 3.5, 300000);
    private final Curve cadenceCurve = new RampCurve(160.0, 176.0, 300000);

    private RscmHelper helper = null;
    private double distanceM = 0;
    /**
     * Negative until the first sample, so that sample adds no distance and only records its time.
     */
    private long lastSampleMs = -1;

    public SimFieldC(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        if (helper == null) {
            LogHelper.error("SIMDeviceRun", "simHelperRscm no helper");
            return;
        }
        double speed = speedCurve.valueAt(sampleProcessingTimeNanos);
        int cadence = (int) cadenceCurve.valueAt(sampleProcessingTimeNanos);
        if (lastSampleMs >= 0) {
            // Distance grows by the speed times the gap to the previous sample's time value,
            // divided by 1000.
            distanceM += speed * (sampleProcessingTimeNanos - lastSampleMs) / 1000.0;
        }
        lastSampleMs = sampleProcessingTimeNanos;
        // An RSC measurement: flags (bit 1, total distance present), speed in 1/256 m/s, cadence,
        // then the distance in 1/10 m.
        int speedRaw = (int) Math.round(speed * 256);
        long distanceRaw = Math.round(distanceM * 10);
        // Multi-byte fields are written low byte first. At a speed of 3.5 the raw value is 896,
        // sent as 0x80 then 0x03. A distance of 1234.5 m becomes 12345, sent as 0x39, 0x30, 0, 0.
        RscmPacket packet = new RscmPacket(new byte[] { 0x02, (byte) speedRaw, (byte) (speedRaw >> 8), (byte) cadence,
                (byte) distanceRaw, (byte) (distanceRaw >> 8), (byte) (distanceRaw >> 16), (byte) (distanceRaw >> 24) });
        LogHelper.verbose2("SIMDeviceRun", "SIMULATING", packet);
        helper.onPacket(packet);
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceRun";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new RscmHelper(device);
        registerHelper(helper);
    }
}
