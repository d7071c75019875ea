/*
 * Reports manual zero calibration outcomes from sensor events. Each scope-3 event reads the
 * sensor's calibration result. For event id 0 the result is kept as the latest one; any other id
 * clears it. Listeners are then notified with a success flag and the result, or with null on
 * failure. The capability is registered on connect, and packets are ignored.
 */
package app.crux.helpers;

import app.capability.ManualZeroData;
import app.capability.SensorMessages;

import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxManualZeroCalibrationHelper extends CruxHelperBase implements SensorMessages {

    /**
     * Immutable wrapper holding the integer torque offset read from the sensor.
     */
    private static class ManualZeroCalibrationResult implements ManualZeroData {

        private final int torqueOffset;

        public ManualZeroCalibrationResult(int torqueOffset) {
            this.torqueOffset = torqueOffset;
        }

        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [torqueOffset=" + torqueOffset + "]";
        }

    }

    private static class ManualZeroCalibrationState {

        /**
         * Latest successful result. It is null before any scope-3 event and after any event with a
         * non-zero id.
         */
        ManualZeroData result;
    }

    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    private final ManualZeroCalibrationState sState = new ManualZeroCalibrationState();

    public CruxManualZeroCalibrationHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onCruxEvent(int scope, int eventId, Object event) {
        switch (scope) {
            case 3:
                // The sensor is queried for every scope-3 event before the event id is checked.
                // For non-zero ids the value is then discarded.
                int result = getSensor().manualzero_getManualZeroCalibrationResult();
                ManualZeroCalibrationResult r = null;
                if (eventId == 0) {
                    // only event id 0 carries a usable calibration result
                    r = new ManualZeroCalibrationResult(result);
                }
                // Only the assignment is locked. The notification below runs after the lock is
                // released.
                synchronized (sState) {
                    sState.result = r;
                }
                if (r != null) {
                    notifyManualZeroCalibrationResult(true, r);
                } else {
                    // Failure is reported with a null result, so listeners must not dereference it
                    // when success is false.
                    notifyManualZeroCalibrationResult(false, null);
                }
                break;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(MessageType.ManualZeroCalibration);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    private void notifyManualZeroCalibrationResult(final boolean success,
                                                   final ManualZeroData result) {
        LogHelper.verbose3("CruxManualZeroCalibrationHelper", "notifyManualZeroCalibrationResult", success, result);
        if (listeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    // listeners of this kind cannot be served; any registered one ends in an exception
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }
}
