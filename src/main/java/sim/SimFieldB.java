/*
 * Simulates a speed and cadence sensor by asking two event timers, one for the crank and one for
 * the wheel, for their next event on every tick. Whichever events are due are packed into one
 * CscSample for the data handler. Nothing is emitted until initHelper has created and registered
 * that handler, and a tick with neither event due sends nothing.
 */
package sim;

import android.content.Context;
import android.util.Pair;

import activity.download.SimpleDataHandler;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bike.DeviceInfoImpl;
import app.device.core.AbstractDevice;
import app.link.SensorType;
import app.log.LogHelper;
import csc.CscSample;

/**
 * Simulated speed and cadence sensor: crank and wheel events in one sample.
 */
public class SimFieldB extends SimDevice {

    public static final ConnectionParams profile = new DeviceInfoImpl(
            SensorType.BIKE_SPEED_CADENCE, BikeModel.WAHOO_BLUESC, "SC-1");

    /** Cadence ramps from 70 to 90 rpm, the wheel from 200 to 300 rpm. */
    private final CrankEventTimer crankTimer = new CrankEventTimer(70.0, 90.0, 60000);
    private final CrankEventTimer wheelTimer = new CrankEventTimer(200.0, 300.0, 60000);

    /**
     * Null until initHelper runs; until then onTick logs an error and skips the tick.
     */
    private SimpleDataHandler helper = null;

    public SimFieldB(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    @Override
    protected void onTick(long time, long timeNanos, long sampleProcessingTimeNanos) {
        if (helper == null) {
            LogHelper.error("SIMDeviceSpdCad", "simHelperCscm no helper");
            return;
        }
        Pair crank = crankTimer.nextEvent(sampleProcessingTimeNanos);
        Pair wheel = wheelTimer.nextEvent(sampleProcessingTimeNanos);
        // The tick is skipped only when both timers have nothing due. A single due event still
        // yields a sample, with the other side's fields left null.
        if (crank == null && wheel == null) return;
        // A timer with no event due leaves its pair null.
        CscSample csc = new CscSample(time, timeNanos,
                crank != null ? ((Long) crank.first).intValue() : null,
                crank != null ? ((Long) crank.second).intValue() : null,
                wheel != null ? (Long) wheel.first : null,
                wheel != null ? ((Long) wheel.second).intValue() : null);
        LogHelper.verbose2("SIMDeviceSpdCad", "SIMULATING", csc);
        helper.onPacket(csc);
    }

    /**
     * Left empty because this sensor reports only from onTick.
     */
    @Override
    protected void onSample(long time, long timeNanos, long sampleProcessingTimeNanos) {
    }

    @Override
    protected String getDeviceName() {
        return "SIMDeviceSpdCad";
    }

    @Override
    public void initHelper() {
        super.initHelper();
        helper = new SimpleDataHandler(device);
        registerHelper(helper);
    }
}
