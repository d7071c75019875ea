/*
 * Turns spindown state events from a crux sensor into listener notifications. onCruxEvent passes
 * the id of each type-2 event to handleSpindownState, which picks a notification for each known
 * state code. On completion it reads the firmware version and serial from other helpers through
 * the host, then stores the result under its own lock before notifying. Every notification is
 * posted to the main thread through MainHandler, and only when the listener set is non-empty. The
 * SpinDown capability is registered once, in the constructor.
 */
package app.crux.helpers;

import activity.download.MainHandler;
import activity.download.CharacteristicHelper;
import app.capability.FirmwareVersionData;
import app.capability.InfoReader;
import app.capability.Marker;
import app.capability.SensorMessages;
import app.capability.TrainerError;
import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxSpindownHelper extends CruxHelperBase {

    private static final String TAG = "CruxSpindownHelper";

    /**
     * Copy-on-write, so the posted runnables can iterate while other threads add or clear
     * listeners. Iterators see a snapshot and never throw ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Holds the firmware version and serial read at completion. Either may be null when the
     * matching helper or value is absent, and toString leaves both out.
     */
    private static class SpindownResult implements Marker {

        final String firmwareVersion;

        final String serialNumber;

        SpindownResult(String firmwareVersion0, String serialNumber0) {
            firmwareVersion = firmwareVersion0;
            serialNumber = serialNumber0;
        }

        @Override
        public String toString() {
            return "CruxSpindownResult []";
        }

    }

    /**
     * Last completed spindown result, written only under this holder's monitor.
     */
    private final ResultHolder lastResult = new ResultHolder();

    private class ResultHolder {
        SpindownResult result;
    }

    public CruxSpindownHelper(CruxSensor cruxSensor,
                              CharacteristicHelper.HelperHost host) {

        super(cruxSensor, host);

        registerCapability(SensorMessages.MessageType.SpinDown);

    }

    /**
     * Event ids map as follows: 0 means started, 1 failed with CONNECTION_ERROR, 2 failed with
     * SPIN_DOWN_TIMEOUT, 3 state changed and 4 complete. Any other id is dropped without logging.
     */
    private void handleSpindownState(int spindownState) {
        switch (spindownState) {
            case 0:
                notifySpindownStarted();
                break;
            case 1:
                notifySpindownFailed(TrainerError.CONNECTION_ERROR);
                break;
            case 2:
                notifySpindownFailed(TrainerError.SPIN_DOWN_TIMEOUT);
                break;
            case 3:
                notifySpindownStateChanged();
                break;
            case 4:
                // Both values are read through the host when state 4 arrives, so the result
                // reflects what those helpers hold at that moment.
                SpindownResult result = new SpindownResult(readFirmwareVersion(), readSerialNumber());

                // The result is stored before the completion notification is posted.
                synchronized (lastResult) {
                    lastResult.result = result;
                }

                notifySpindownComplete(result);
                break;
            default:
                break;
        }
    }

    private void notifySpindownStarted() {
        LogHelper.verbose(TAG, "notifyOnSpindownStarted");
        // The emptiness check and the later iteration are separate steps, so a listener added in
        // between is still seen by the posted runnable.
        if (listeners.isEmpty()) return;

        // Delivery runs on the main thread rather than on the thread that received the sensor
        // event.
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifySpindownFailed(final TrainerError trainerError) {
        LogHelper.verbose2(TAG, "notifyOnSpindownFailed", trainerError);
        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifySpindownComplete(final SpindownResult result) {
        LogHelper.verbose2(TAG, "notifyOnSpindownComplete", result);
        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifySpindownStateChanged() {
        LogHelper.verbose(TAG, "notifyOnSpindownStateChanged");
        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();

                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }

            }
        });
    }

    private String readSerialNumber() {

        // The cast expects the DeviceInfo helper to implement InfoReader, and a helper of another
        // type throws ClassCastException. With no helper registered the result is null.
        InfoReader di = (InfoReader) getHost().getHelperFor(SensorMessages.MessageType.DeviceInfo);

        if (di == null) return null;

        String serialNumber = di.readInfo(InfoReader.InfoField.SERIAL_NUMBER);

        if (serialNumber == null) return null;

        return serialNumber;
    }

    private String readFirmwareVersion() {
        // The cast expects the FirmwareVersion helper to be FirmwareVersionData. The value
        // returned comes from that helper's getSerialNumber, and null is returned when there is no
        // helper.
        FirmwareVersionData fv = (FirmwareVersionData) getHost().getHelperFor(SensorMessages.MessageType.FirmwareVersion);

        if (fv == null) return null;

        String firmwareVersion = fv.getSerialNumber();

        if (firmwareVersion == null) return null;

        return firmwareVersion;
    }

    /**
     * Spindown state reaches this helper only through onCruxEvent, so raw packets are ignored.
     */
    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    public void onCruxEvent(int eventType, int eventId, Object cruxPacket) {
        // Only event type 2 carries spindown state. eventId is the state code, and cruxPacket is
        // not used.
        if (eventType == 2) {
            handleSpindownState(eventId);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
