/*
 * Simulates a generic bike power sensor by sending one PowerSample per onSample call to a
 * BikeDataHandler. Power and cadence come from two ramp curves read at the sample's nanosecond
 * time. Ticks are ignored, and initHelper must run first, or each sample only logs an error.
 */
package sim;

import android.content.Context;

import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import activity.download.BikeDataHandler;
import power.PowerSample;
import curve.Curve;
import curve.RampCurve;

public class PwrSimDevice extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.BIKE_POWER, BikeModel.GENERIC_BIKE_POWER, "PWR-1");

    /**
     * Power ramps from 100 to 230 over 60000 curve time units and is truncated to an int.
     */
    private final Curve pwrCurve = new RampCurve(100.0, 230.0, 60000);

    /**
     * Cadence ramps from 0 to 100 over 300000 units and is sent as a float without truncation.
     */
    private final Curve cadCurve = new RampCurve(0.0, 100.0, 300000);
    
    private BikeDataHandler helper = null;

    public PwrSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    private void simulatePower(long time, long timeNanos ) {
        if (helper == null) {
            LogHelper.error("SIMDevicePwr","simHelperCpmm no helper");
            return;
        }

        int power = (int)pwrCurve.valueAt(timeNanos);
        PowerSample ps = new PowerSample(time, timeNanos).withPower(power);
        ps.setCadence(true, (float)cadCurve.valueAt(timeNanos));
        LogHelper.verbose("SIMDevicePwr", "SIMULATING", ps);
        helper.onPacket(ps);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulatePower(time, timeNanos);
    }

    @Override
    protected String getDeviceName() {
        return "SIMDevicePwr";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        // Assigning the handler here is what lets simulatePower send samples.
        helper = new BikeDataHandler(device);
        registerHelper(helper);
    }

}
