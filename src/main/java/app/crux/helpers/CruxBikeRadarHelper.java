/*
 * Keeps the list of radar targets at threat level 1 or 2 and reports changes to listeners. Sensor
 * events under scope 8 drive all updates: event 0 polls the targets again, event 1 reports a
 * device-state change, and event 2 re-reads the error state, which either triggers a poll or
 * empties the list. The target list sits in RadarState and is touched only under that object's
 * lock. The capability is registered on connect, and packets are ignored.
 */
package app.crux.helpers;

import app.capability.SensorMessages;

import app.crux.util.TargetList;
import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxBikeRadarHelper extends CruxHelperBase implements SensorMessages {

    private static class RadarState {

        /**
         * Targets currently at threat level 1 or 2. On each poll the whole list is replaced
         * instead of being updated entry by entry.
         */
        final TargetList targets = new TargetList();

    }

    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    private final RadarState sRadarState = new RadarState();

    public CruxBikeRadarHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onCruxEvent(int scope, int eventId, Object event) {
        // Scopes other than 8 and event ids other than 0 to 2 are ignored.
        switch (scope) {
            // radar events
            case 8:
                switch (eventId) {
                    case 0:
                        onTargetUpdate();
                        break;
                    case 1:
                        notifyDeviceStateChanged();
                        break;
                    case 2:
                        onErrorStateUpdate();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registration follows the base class's connect handling.
        registerCapability(MessageType.BikeRadar);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    /**
     * Reads the sensor's integer value at slot 1 on every call. Nothing is cached.
     */
    public int getErrorState() {
        return getSensor().getValueInt(1);
    }

    /**
     * Listeners hear of the error change before the targets are adjusted. State 0 triggers a fresh
     * poll. States 1 and 2 empty the list, and they notify only if it held entries, so repeated
     * error events do not repeat empty updates. Any other value produces only the error
     * notification.
     */
    private void onErrorStateUpdate() {
        notifyErrorStateChanged();
        switch (getErrorState()) {
            case 0:
                onTargetUpdate();
                break;
            case 2:
            case 1:
                synchronized (sRadarState) {
                    if (sRadarState.targets.isNotEmpty()) {
                        sRadarState.targets.clear();
                        notifyTargetStateChanged();
                    }
                }
                break;
        }
    }

    private void onTargetUpdate() {
        // The poll fills a local list, so sensor calls happen outside the lock and the shared list
        // is locked only for the swap.
        TargetList targets = new TargetList();
        final CruxSensor cruxSensor = getSensor();

        // Slots 0 through 7 are polled. A null result means that slot has no target.
        for (int targetId = 0; targetId < 8; targetId++) {
            CruxBikeRadarTarget target = cruxSensor.radar_getBikeRadarTarget(targetId);
            if (target != null) {
                final int threatLevel = target.getThreatLevel();
                // Only threat levels 1 and 2 are kept. A target reporting level 0 or 3, for
                // example, is left out.
                switch (threatLevel) {
                    case 1:
                    case 2:
                        targets.add(target);
                        LogHelper.verbose3("CruxBikeRadarHelper", "handleTargetStartChanged", targetId, target);
                        break;
                }
            }
        }

        synchronized (sRadarState) {
            sRadarState.targets.clear();
            sRadarState.targets.addAll(targets);
        }

        // Runs after every poll, even when the list did not change, and runs outside the lock.
        notifyTargetStateChanged();
    }

    private void notifyDeviceStateChanged() {
        LogHelper.verbose("CruxBikeRadarHelper", "notifyDeviceStateChanged");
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

    private void notifyErrorStateChanged() {
        LogHelper.verbose("CruxBikeRadarHelper", "notifyErrorStateChanged");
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

    private void notifyTargetStateChanged() {
        LogHelper.verbose("CruxBikeRadarHelper", "notifyTargetStateChanged");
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
