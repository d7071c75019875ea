/*
 * Simulates a wheel speed sensor. Each onTick asks a CrankEventTimer whether a wheel event is due
 * on the sampleProcessingTimeNanos clock, and if so sends a CscSample with only the wheel fields
 * set to a SimpleDataHandler. onSample does nothing, and initHelper must run first.
 */
package sim;

import android.content.Context;

import activity.download.SimpleDataHandler;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import android.util.Pair;
import csc.CscSample;

/**
 * Speed simulator.
 */
public class RpmSpeedSimDevice extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.BIKE_SPEED_CADENCE, BikeModel.WAHOO_RPM_SPEED, "SPD-1");

    /**
     * Rate ramps from 60 to 70. At 60, events are 1000 time units apart, and the event time grows
     * by 1024 per event.
     */
    private final CrankEventTimer speedCurve = new CrankEventTimer(60.0, 70.0, 10000);

    private SimpleDataHandler helper = null;

    public RpmSpeedSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    private void simulateSpeed(long time, long timeNanos, long sampleProcessingTimeNanos ) {
        if (helper == null) {
            LogHelper.error("SIMDeviceRpmSpeed","simHelperCscm no helper");
            return;
        }

        Pair event = speedCurve.nextEvent(sampleProcessingTimeNanos);
        // Ticks between events send nothing. The first tick always fires, with count 0 and time 0.
        if (event == null) return;

        // Wheel revolutions stay a Long while the event time is narrowed to int, and the crank
        // fields are null.
        Long speedRevs = (Long)event.first;
        Integer speedTime = ((Long)event.second).intValue();
        CscSample csc = new CscSample(time, timeNanos, null, null, speedRevs, speedTime);
        LogHelper.verbose("SIMDeviceRpmSpeed","SIMULATING", csc);
        helper.onPacket(csc);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulateSpeed(time, timeNanos, sampleProcessingTimeNanos);
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceRpmSpeed";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new SimpleDataHandler(device);
        registerHelper(helper);
    }

}
