/*
 * Exposes trainer power from a crux sensor through ResistanceControl and advertises the Kickr
 * capability from the constructor. getPower reads the sensor each time it is called, and crux
 * events pass through the base class before this class filters for trainer events.
 */
package app.crux.helpers;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;
import app.capability.ResistanceControl;
import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads trainer values straight from the crux sensor and serves them through ResistanceControl.
 */
public class CruxTrainerHelper extends CruxHelperBase implements ResistanceControl {

    private static final String TAG = "CruxTrainerHelper";

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public CruxTrainerHelper(CruxSensor cruxSensor,
                             CharacteristicHelper.HelperHost host) {
        super(cruxSensor, host);
        // CruxWheelRevsHelper looks up the Kickr helper through the host and casts it to
        // ResistanceControl, which this class implements.
        registerCapability(SensorMessages.MessageType.Kickr);
    }

    /**
     * Event id 0 only logs a value change. Every other id is ignored.
     */
    private void onTrainerEvent(int trainerEventId) {
        switch (trainerEventId) {
            case 0:
                LogHelper.verbose(TAG, "onCruxSensorTrainerEvent VALUE_CHANGED");

                break;
            default:
                break;
        }
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    public void onCruxEvent(int eventType, int eventId, Object cruxPacket) {
        // The base handling runs first for every event, whatever its type.
        super.onCruxEvent(eventType, eventId, cruxPacket);
        // Only event type 10 is treated as a trainer event.
        if (eventType == 10) {
            onTrainerEvent(eventId);
        }
    }

    @Override
    public String toString() {
        return "CruxTrainerHelper []";
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public float getPower() {
        // Reads trainer value index 9 straight from the sensor on every call. Nothing is cached
        // here.
        return getSensor().trainer_getValue(9);
    }
}
