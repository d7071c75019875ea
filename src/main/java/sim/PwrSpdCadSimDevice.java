/*
 * Simulates a combined power and speed/cadence sensor that feeds two handlers. onSample sends
 * PowerSample objects to a BikeDataHandler, and onTick sends CscSample objects to a
 * SimpleDataHandler. Power and its cadence field come from ramp curves. Crank and wheel events
 * come from two CrankEventTimer instances, each of which fires when its next event time is reached
 * on the sampleProcessingTimeNanos clock. initHelper creates both handlers and must run before
 * ticks or samples.
 */
package sim;

import android.content.Context;

import android.util.Pair;
import activity.download.BikeDataHandler;
import activity.download.SimpleDataHandler;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import power.PowerSample;
import curve.Curve;
import curve.RampCurve;
import csc.CscSample;

/**
 * Simulated Assioma pedal power meter.
 */
public class PwrSpdCadSimDevice extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.BIKE_POWER, BikeModel.ASSIOMA_PM_LEFT, "PWR-SPD-CAD-1");

    private final Curve pwrCurve = new RampCurve(100.0, 230.0, 60000);

    /**
     * Crank rate ramps from 40 to 60. At rate 40 the next event is 60000/40 = 1500 time units
     * later, and the reported event time grows by 1024*1500/1000 = 1536.
     */
    private final CrankEventTimer cadCurve = new CrankEventTimer(40.0, 60.0, 20000);
    /**
     * Wheel rate ramps from 240 to 360. At 240 events are 250 units apart, and the event time
     * grows by 256.
     */
    private final CrankEventTimer speedCurve = new CrankEventTimer(240.0, 360.0, 50000);
    
    /**
     * Supplies the cadence field of each power sample, ramping from 0 to 100 over 300000 units.
     */
    private final Curve pwrScaleCurve = new RampCurve(0.0, 100.0, 300000);
    
    private BikeDataHandler pwrHelper = null;
    private SimpleDataHandler cscHelper = null;

    public PwrSpdCadSimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    private void simulatePower(long time, long timeNanos, long sampleProcessingTimeNanos ) {
        if (pwrHelper == null) {
            LogHelper.error("SIMDevicePwrSpdCad","simHelperCpmm no helper");
            return;
        }

        // Both curves are read at the third argument, which onSample fills with timeNanos.
        int power = (int)pwrCurve.valueAt(sampleProcessingTimeNanos);
        PowerSample ps = new PowerSample(time, timeNanos).withPower(power);
        ps.setCadence(true, (float)pwrScaleCurve.valueAt(sampleProcessingTimeNanos));
        LogHelper.verbose("SIMDevicePwrSpdCad","SIMULATING", ps);
        pwrHelper.onPacket(ps);
    }

    /**
     * Simulate CSC events.
     * @param eventTime time used to emit crank and wheel events
     * @param time sample time
     * @param timeNanos sample time in nanos
     */
    private void simulateCsc(long eventTime, long time, long timeNanos) {
        if (cscHelper == null) {
            LogHelper.error("SIMDevicePwrSpdCad","simHelperCscm no helper");
            return;
        }

        // Both timers advance on every tick. A timer returns null until its next event time is
        // reached, and its first call fires at once with count 0 and time 0.
        Pair cadenceEvent = cadCurve.nextEvent(eventTime);
        Pair  speedEvent = speedCurve.nextEvent(eventTime);
        // Ticks with no event send nothing. When only one timer fires, the other's fields stay
        // null.
        if (cadenceEvent == null && speedEvent == null) return;
        Integer cadenceRevs = null;
        Integer cadenceTime = null;
        if (cadenceEvent != null) {
            // Counts and event times are narrowed to int by intValue, which wraps past the int
            // range; wheel revolutions stay a Long.
            cadenceRevs = ((Long)cadenceEvent.first).intValue();
            cadenceTime = ((Long)cadenceEvent.second).intValue();
        }
        Long speedRevs = null;
        Integer speedTime = null;
        if (speedEvent != null) {
            speedRevs = (Long)speedEvent.first;
            speedTime = ((Long)speedEvent.second).intValue();
        }
        CscSample csc = new CscSample(time, timeNanos, cadenceRevs, cadenceTime, speedRevs, speedTime);
        LogHelper.verbose("SIMDevicePwrSpdCad","SIMULATING", csc);
        cscHelper.onPacket(csc);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
        // Timers run on sampleProcessingTimeNanos, while the sample itself carries time and
        // timeNanos.
        simulateCsc(sampleProcessingTimeNanos, time, timeNanos);
    }

    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
        simulatePower(time, timeNanos, timeNanos);
    }

    @Override
    protected String getDeviceName() {
        return "SIMDevicePwrSpdCad";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        pwrHelper = new BikeDataHandler(device);
        registerHelper(pwrHelper);
        cscHelper = new SimpleDataHandler(device);
        registerHelper(cscHelper);
    }

}
