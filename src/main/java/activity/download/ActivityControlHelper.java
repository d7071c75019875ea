/*
 * Tracks a connected sensor's activity type and activity calibration over a control point.
 * Requests go out through executeCommand, and device replies come back through onPacket, which
 * dispatches on packet type, updates the shared CalibrationState under its lock and hands results
 * to the notify methods. The two-part exchanges for the counting activity keep their pending field
 * set between parts and restart timeoutTimer. Every reply that completes an exchange clears that
 * field and stops the timer. If no reply arrives, the timer's runnable drops the outstanding
 * request after more than 20 seconds, and onConnected starts the flow by asking for the current
 * activity type.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.ActivityType;
import app.capability.CalibrationData;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;
import app.log2.TaskPoller;
import txcp.GetActivityCalibrationPacket;
import txcp.GetActivityTypePacket;
import txcp.ResetActivityCalibrationPacket;
import txcp.SetActivityCalibrationPacket;
import txcp.SetActivityTypePacket;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityControlHelper extends ControlPointHelper implements SensorMessages {
    private static final String TAG = "ActivityControl_Helper";

    /**
     * Copy-on-write set, so a posted runnable iterates a snapshot while other threads add entries
     * or clearListeners empties it.
     */
    private final CopyOnWriteArraySet<Object> listeners
            = new CopyOnWriteArraySet<Object>();

    /**
     * Shared request state, read and written only while synchronized on the calibrationState
     * instance (onPacket and the timeout runnable). activityType caches the device's last reported
     * type, and pendingActivityType marks an outstanding calibration read. calibration marks an
     * outstanding calibration write, and calibrationData holds part 0 of a counting calibration
     * read until part 1 arrives.
     */
    private static class CalibrationState {
        ActivityType activityType;
        ActivityType pendingActivityType;
        CalibrationData calibration;
        byte[] calibrationData;
    }

    private final CalibrationState calibrationState = new CalibrationState();


    private void notifyGetActivityCalibration(final boolean success,
                                              final ActivityType activityType,
                                              final CalibrationData calibrationData) {
        // The log level follows the success flag; with no listeners registered nothing is posted,
        // but the result is still logged.
        LogHelper.infoOrError3(TAG, success, "notifyGetActivityCalibration", success, calibrationData);
        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    /**
     * Carries only the type, which is null when the device reported failure.
     */
    private void notifyGetActivityType(final boolean success,
                                       final ActivityType activityType) {
        LogHelper.infoOrError3(TAG, success, "notifyGetActivityType", success, activityType);

        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean success,
                                                final ActivityType activityType) {
        // Unlike the read and set-type notifications, this always logs at info level whatever the
        // success flag.
        LogHelper.info3(TAG, "notifyResetActivityCalibration", success, activityType);

        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    private void notifySetActivityCalibration(final boolean success,
                                              final ActivityType activityType) {
        // Also logs at info level regardless of success; the activity type is the one echoed by
        // the device's reply.
        LogHelper.info3(TAG, "notifySetActivityCalibration", success, activityType);

        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    /**
     * Passes both the type that was asked for and the type the device actually reports, so
     * listeners can tell when they differ.
     */
    private void notifySetActivityType(final boolean success,
                                       final ActivityType requestedActivityType,
                                       final ActivityType actualActivityType) {
        LogHelper.infoOrError4(TAG, success, "notifySetActivityType", success, requestedActivityType, actualActivityType);

        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    /**
     * Timeout watchdog for calibration reads and writes. It is restarted when a further part is
     * requested and stopped when an exchange finishes. Once more than 20 seconds have elapsed, it
     * checks a pending write before a pending read, so if both were set only the write is cleared
     * on that poll. It then stops itself in every branch.
     */
    private final TaskPoller timeoutTimer = TaskPoller.create(1000, "ActivityControl_Helper", new Runnable() {

        @Override
        public void run() {
            // Polls at 20 elapsed seconds or fewer do nothing; for example, at 21 seconds the
            // outstanding request is dropped.
            if (timeoutTimer.getElapsedSeconds() > 20) {
                synchronized (calibrationState) {
                    if (calibrationState.calibration != null) {
                        calibrationState.calibration = null;
                    }
                    else if (calibrationState.pendingActivityType != null) {
                        calibrationState.pendingActivityType = null;
                        calibrationState.calibrationData = null;
                    }
                    else {
                        // Neither marker set means the watchdog ran with nothing outstanding;
                        // polling is still stopped below.
                        LogHelper.error(TAG, "Unexpected timeout");
                    }

                    timeoutTimer.stopPolling();
                }
            }
        }
    });


    @Override
    protected void onConnected() {
        super.onConnected();

        // Activity control is set up only when SDK feature 1 is enabled and the host's model
        // equals the one BikeModel constant checked. Otherwise the capability is not registered
        // and no request is sent.
        if (FeatureFlags.isSdkFeatureEnabled(1)) {

            if (getHost().getQuality() == BikeModel.WAHOO_TICKR_X) {
                registerCapability(MessageType.ActivityControl);
                // The reply is handled by the 124 case in onPacket, which fills the cached
                // activity type.
                sendGetActivityType();
            }
            else {
                LogHelper.error(TAG, "onDeviceConnected not a tickrx");
            }
        }
        else {
            LogHelper.info(TAG, "onDeviceConnected feature not enabled");
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Packet types not listed here fall through the switch and are ignored.
        switch (packet.getType()) {
            case 123: // get activity calibration
                synchronized (calibrationState) {
                    GetActivityCalibrationPacket gac = (GetActivityCalibrationPacket) packet;

                    // A calibration reply only counts while a read is pending. Otherwise it is
                    // logged, and the clean-up at the end of this case still runs.
                    if (calibrationState.pendingActivityType != null) {
                        final ActivityType actualActivityType = gac.getActivityType();

                        if (gac.isSuccess()) {
                            switch (actualActivityType) {
                                case RUNNING:
                                    // A null result from fromData is treated as a decode failure
                                    // and reported as unsuccessful with no data.
                                    RunCalibrationData runCalibrationData = RunCalibrationData.fromData(gac.getData());

                                    if (runCalibrationData != null) {
                                        LogHelper.info2(TAG, "processPacket run calib data ok", runCalibrationData);
                                        notifyGetActivityCalibration(true, actualActivityType, runCalibrationData);
                                    }
                                    else {
                                        LogHelper.error2(TAG, "processPacket failed to decode run calib data", gac);
                                        notifyGetActivityCalibration(false, actualActivityType, null);
                                    }
                                    break;
                                case X_COUNTING:
                                    // The counting calibration arrives in two parts numbered by
                                    // getFormat. Part 0 is stashed in calibrationData and part 1
                                    // is requested explicitly. When part 1 arrives,
                                    // CalibrationDataXCount.parse combines it with the stashed
                                    // part 0.
                                    int part = gac.getFormat();
                                    if (part == 0) {
                                        calibrationState.calibrationData = gac.getData();

                                        // Only a successfully issued part 1 request returns early
                                        // and skips the clean-up below, so the stashed part 0 and
                                        // the pending marker survive while the restarted watchdog
                                        // gives part 1 another 20 seconds. A failed request ends
                                        // the read as unsuccessful.
                                        if (executeCommand(GetActivityCalibrationPacket.encodeRequest(actualActivityType, 1), 123).isSuccess()) {
                                            LogHelper.info(TAG, "processPacket requesting xcount calib data part 1");
                                            timeoutTimer.restart();
                                            // keep the pending state until part 1 arrives
                                            return;
                                        } else {
                                            LogHelper.error(TAG, "processPacket failed to request xcount calib data part 1");
                                            notifyGetActivityCalibration(false, actualActivityType, null);
                                        }
                                    }
                                    else if (part == 1) {
                                        CalibrationDataXCount xCountCalibrationData = CalibrationDataXCount.parse(calibrationState.calibrationData, gac.getData());
                                        LogHelper.info2(TAG, "processPacket xcount calib data ok", xCountCalibrationData);
                                        notifyGetActivityCalibration(true, actualActivityType, xCountCalibrationData);
                                    }
                                    else {
                                        LogHelper.error2(TAG, "processPacket unexpected XCount part", part);
                                        notifyGetActivityCalibration(false, actualActivityType, null);
                                    }
                                    break;
                                default:
                                    LogHelper.error2(TAG, "processPacket unexpected calib activity type", gac);
                                    notifyGetActivityCalibration(false, actualActivityType, null);
                                    break;
                            }
                        }
                        else {
                            LogHelper.error2(TAG, "processPacket device responded error", gac);
                            notifyGetActivityCalibration(false, actualActivityType, null);
                        }
                    }
                    else {
                        LogHelper.error(TAG, "processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    }

                    // Every path that did not return above ends the read here: the pending marker
                    // and stashed data are cleared and the watchdog stopped, even after an
                    // unexpected or failed reply.
                    calibrationState.pendingActivityType = null;
                    calibrationState.calibrationData = null;

                    timeoutTimer.stopPolling();
                }
                break;
            case 124: // get activity type
                synchronized (calibrationState) {
                    GetActivityTypePacket gat = (GetActivityTypePacket) packet;

                    if (gat.isSuccess()) {
                        // The cache changes only on success; on failure listeners get a null type
                        // and the cache keeps its previous value.
                        calibrationState.activityType = gat.getActivityType();
                        notifyGetActivityType(true, calibrationState.activityType);
                    } else {
                        notifyGetActivityType(false, null);
                    }
                }
                break;
            // Reset replies touch no shared state, so this case takes no lock and just forwards
            // the device's success flag and type.
            case 129: { // reset activity calibration
                ResetActivityCalibrationPacket rac = (ResetActivityCalibrationPacket) packet;
                notifyResetActivityCalibration(rac.isSuccess(), rac.getActivityType());
                break;
            }
            case 131: // set activity calibration
                synchronized (calibrationState) {
                    SetActivityCalibrationPacket sac = (SetActivityCalibrationPacket) packet;

                    // The runtime class of the pending calibration decides how the write proceeds.
                    // A running calibration completes in one reply, and a counting calibration
                    // takes two parts indexed 0 and 1.
                    if (calibrationState.calibration != null) {
                        if (calibrationState.calibration instanceof RunCalibrationData) {
                            notifySetActivityCalibration(sac.isSuccess(), sac.getActivityType());
                            calibrationState.calibration = null;
                            timeoutTimer.stopPolling();

                        } else if (calibrationState.calibration instanceof CalibrationDataXCount) {
                            // A successful acknowledgement of part 0 sends part 1 (getData(1)) and
                            // restarts the watchdog, leaving calibration set for the next reply. A
                            // failed acknowledgement or a failed send reports failure and ends the
                            // write.
                            if (sac.getCalibrationIndex() == 0) {
                                final ActivityType activityType = ActivityType.X_COUNTING;

                                if (sac.isSuccess() && executeCommand(SetActivityCalibrationPacket.encodeRequest(activityType, 1, calibrationState.calibration.getData(1)), 131).isSuccess()) {
                                    timeoutTimer.restart();
                                } else {
                                    notifySetActivityCalibration(false, activityType);
                                    calibrationState.calibration = null;
                                    timeoutTimer.stopPolling();
                                }
                            } else {
                                // Any index other than 0 is taken as the final part, and the
                                // device's success flag is reported as the outcome.
                                notifySetActivityCalibration(sac.isSuccess(), ActivityType.X_COUNTING);
                                calibrationState.calibration = null;
                                timeoutTimer.stopPolling();
                            }
                        } else {
                            // A pending calibration of any other class is dropped and the watchdog
                            // stopped without notifying listeners.
                            calibrationState.calibration = null;
                            timeoutTimer.stopPolling();
                        }
                    } else {
                        LogHelper.error(TAG, "processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                        calibrationState.calibration = null;
                        timeoutTimer.stopPolling();
                    }
                }
                break;
            case 132: // set activity type
                synchronized (calibrationState) {
                    SetActivityTypePacket sat = (SetActivityTypePacket) packet;

                    final ActivityType requestedActivityType = sat.getRequestedActivityType();
                    // The cache follows the type the device actually reports even when the request
                    // failed, so it can differ from requestedActivityType.
                    calibrationState.activityType = sat.getActualActivityType();
                    notifySetActivityType(sat.isSuccess(), requestedActivityType, calibrationState.activityType);
                }
                break;
        }
    }

    /**
     * Returns only whether the command was issued; the device's answer arrives later through
     * onPacket as packet type 124.
     */
    public boolean sendGetActivityType() {
        LogHelper.info(TAG, "sendGetActivityType");
        return executeCommand(GetActivityTypePacket.getRequestCode(), 124).isSuccess();
    }

    /**
     * Binds this helper to the host under the fixed control point identifier passed to
     * ControlPointHelper.
     */
    public ActivityControlHelper(ControlPointHost host) {
        super(host, 57361);
    }

    /**
     * Only listeners are removed; the cached state and the watchdog are left untouched.
     */
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
