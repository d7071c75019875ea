/*
 * Simulates a crank cadence sensor. Each onTick asks a CrankEventTimer whether a crank event is
 * due on the sampleProcessingTimeNanos clock, and if so sends a CscSample with only the crank
 * fields set to a SimpleDataHandler. onSample does nothing, and initHelper must run first.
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
 * Crank cadence simulator.
 */
public class RpmCrankSimDevice extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.BIKE_SPEED_CADENCE, BikeModel.WAHOO_RPM, "RPM-1");

    /**
     * Rate ramps from 60 to 70. At 60, events are 60000/60 = 1000 time units apart, and the event
     * time grows by 1024 per event.
     */
    private final CrankEventTimer cadenceCurve = new CrankEventTimer(60.0, 70.0, 10000);

    private SimpleDataHandler helper = null;

    public RpmCrankSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    private void simulateCrank(long time, long timeNanos, long sampleProcessingTimeNanos ) {
        if (helper == null) {
            LogHelper.error("SIMDeviceRpmCrank","simHelperCscm no helper");
            return;
        }

        Pair event = cadenceCurve.nextEvent(sampleProcessingTimeNanos);
        // Ticks between events send nothing. The first tick always fires, with count 0 and time 0.
        if (event == null) return;

        // Count and event time are narrowed to int, and the wheel fields are passed as null.
        Integer cadenceRevs = ((Long)event.first).intValue();
        Integer cadenceTime = ((Long)event.second).intValue();
        CscSample csc = new CscSample(time, timeNanos, cadenceRevs, cadenceTime, null, null);
        LogHelper.verbose("SIMDeviceRpmCrank","SIMULATING", csc);
        helper.onPacket(csc);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulateCrank(time, timeNanos, sampleProcessingTimeNanos);
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceRpmCrank";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new SimpleDataHandler(device);
        registerHelper(helper);
    }

}
