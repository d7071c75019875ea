/*
 * Handles calibration traffic for a power sensor: manual zero results, crank length set and get
 * replies, and the feature packet that says which of these the sensor supports. onConnected
 * registers the crank length capability and issues a read command; replies then arrive in onPacket
 * by packet type. Each reply updates calibrationState under its lock and then posts a result to
 * the crank length or manual zero listeners through the main handler. The manual zero capability
 * is registered only after a feature packet reports support.
 */
package activity.download;

import app.capability.ManualZeroData;
import app.capability.SensorMessages;
import app.collections.ValueSlot;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import crank.GetCrankLengthMessage;
import crank.ManualZeroMessage;
import crank.SetCrankLengthMessage;
import powerfeature.CyclingPowerFeaturePacket;
import app.units.Distance;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CyclingPowerCalibrationHelper extends ControlPointHelper implements SensorMessages {

    private static final String TAG = "CPMCPS_Helper";

    /**
     * Calibration results shared between packet handling threads; written under this object's
     * lock.
     */
    private static class CalibrationState {

        /**
         * Last successful manual zero result; a failed attempt leaves it unchanged.
         */
        ManualZeroData manualZeroResult;

        /** null == unknown */
        Boolean crankLengthSupported;

        /**
         * Holds the crank length: a get reply sets its current value, a set reply commits its
         * pending value.
         */
        ValueSlot crankCalibrator = new ValueSlot();
    }

    private final CopyOnWriteArraySet<Object> manualZeroListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<Object> crankLengthListeners = new CopyOnWriteArraySet<>();

    private final CalibrationState calibrationState = new CalibrationState();

    public CyclingPowerCalibrationHelper(ControlPointHost host) {
        super(host, 10854);
    }

    private void notifySetCrankLengthSupport(final boolean supported) {
        LogHelper.verbose2(TAG, "notifySetCrankLengthSupport", supported);
        // Returns without posting when no listener is registered; the other notify methods do the
        // same.
        if (crankLengthListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = crankLengthListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyManualZeroResult(final boolean success, final ManualZeroData result) {
        LogHelper.info3(TAG, "notifyManualZeroCalibrationResult", success, result);
        if (manualZeroListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = manualZeroListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final Distance crankLength) {
        LogHelper.info3(TAG, "notifySetCrankLengthResult", success, crankLength);
        if (crankLengthListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = crankLengthListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyGetCrankLengthResult(final boolean success, final Distance crankLength) {
        LogHelper.info3(TAG, "notifyGetCrankLengthResult", success, crankLength);
        if (crankLengthListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = crankLengthListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // Registered on every connect, before the sensor has said whether crank length is
        // supported.
        registerCapability(MessageType.CrankLength);

        // Starts a read right after connecting; the reply is handled in onPacket.
        executeReadCommand(10853);
    }

    @Override
    public void onPacket(Packet packet) {
        // Packet types not listed fall through the switch and are ignored.
        switch (packet.getType()) {
            case 91:
                ManualZeroMessage zeroMsg = (ManualZeroMessage) packet;

                // Only a successful result is stored; a failure is reported with a null result.
                if (zeroMsg.isSuccess()) {
                    synchronized (calibrationState) {
                        calibrationState.manualZeroResult = zeroMsg;
                    }
                    notifyManualZeroResult(true, zeroMsg);
                } else {
                    notifyManualZeroResult(false, null);
                }
                break;

            case 92:
                SetCrankLengthMessage slMsg = (SetCrankLengthMessage) packet;
                boolean ok = slMsg.isSuccess();
                // On success the pending length becomes current and the new current value is
                // reported; on failure listeners get false and null and the slot is left as is.
                if (ok) {
                    synchronized (calibrationState) {
                        calibrationState.crankCalibrator.commitPending();
                    }
                    notifySetCrankLengthResult(true, (Distance) calibrationState.crankCalibrator.getCurrent());
                } else {
                    notifySetCrankLengthResult(false, null);
                }
                break;

            case 93:
                GetCrankLengthMessage glMsg = (GetCrankLengthMessage) packet;
                ok = glMsg.isSuccess();
                if (ok) {
                    // The raw value from the reply is converted with Distance.fromRaw before it is
                    // stored and reported.
                    Distance crankLength = Distance.fromRaw(glMsg.getRawCrankLength());
                    synchronized (calibrationState) {
                        calibrationState.crankCalibrator.setCurrent(crankLength);
                    }
                    notifyGetCrankLengthResult(true, crankLength);
                } else {
                    notifyGetCrankLengthResult(false, null);
                }
                break;

            case 220:
                CyclingPowerFeaturePacket featureMsg = (CyclingPowerFeaturePacket) packet;
                // The stored flag moves from null (unknown) to the reported value; listeners are
                // told either way.
                boolean supported = featureMsg.isCrankLengthSupported();
                synchronized (calibrationState) {
                    calibrationState.crankLengthSupported = supported;
                }
                notifySetCrankLengthSupport(supported);
                // Manual zero becomes a capability only when the feature packet says so; nothing
                // here unregisters it.
                if (featureMsg.isManualZeroSupported()) {
                    registerCapability(MessageType.ManualZeroCalibration);
                }
                break;
        }

    }

    @Override
    protected void clearListeners() {
        manualZeroListeners.clear();
        crankLengthListeners.clear();
    }
}
