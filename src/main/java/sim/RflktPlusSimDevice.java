/*
 * Simulates a display device by sending one TemperaturePacket per onSample call to a
 * PressureHelper. The packet is filled with two ramp values read at the sample's nanosecond time.
 * Ticks are ignored, and initHelper must run before samples, or each sample only logs an error.
 */
package sim;

import android.content.Context;

import activity.download.PressureHelper;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import temperature.TemperaturePacket;
import curve.Curve;
import curve.RampCurve;

/**
 * Simulates an RFLKT+.
 */
public class RflktPlusSimDevice extends SimDevice {
    
    public static final ConnectionParams profile = new DeviceInfoImpl(SensorType.DISPLAY, BikeModel.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    /**
     * Speed argument, ramping from 20 to 35 over 600000 curve time units.
     */
    private final Curve spdCurve = new RampCurve(20.0, 35.0, 600000);

    /**
     * Distance argument, ramping from 101025 to 101625 over 30000 units and passed as a double.
     */
    private final Curve distCurve = new RampCurve(101025.0, 101625, 30000);

    private PressureHelper helper = null;

    public RflktPlusSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    private void simulateDwe(long time, long timeNanos) {
        if (helper == null) {
            LogHelper.error("SIMDeviceRflkt","simHelperDwe no helper");
            return;
        }

        double distance = distCurve.valueAt(timeNanos);
        double speed = spdCurve.valueAt(timeNanos);
        // Distance and speed are passed unrounded.
        TemperaturePacket dwe = new TemperaturePacket(time, timeNanos, distance, speed);
        LogHelper.verbose("SIMDeviceRflkt","SIMULATING", dwe);
        helper.onPacket(dwe);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulateDwe(time, timeNanos);
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceRflkt";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new PressureHelper(this.device);
        registerHelper(helper);
    }

}
