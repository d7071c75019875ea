/*
 * Relays Lev error message codes from sensor events to listeners. Only scope 9 with event id 0 is
 * acted on. Its event object carries the code, and a notification is posted when listeners exist.
 * The capability is registered on connect, packets are ignored and no state is kept.
 */
package app.crux.helpers;

import app.capability.SensorMessages;

import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxLevHelper extends CruxHelperBase implements SensorMessages {

    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    public CruxLevHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onCruxEvent(int scope, int eventId, Object event) {
        switch (scope) {
            case 9:
                switch (eventId) {
                    case 0:
                        // A null event object is logged as an error and dropped. A non-null one is
                        // cast to Integer and unboxed, so any other object type throws
                        // ClassCastException here.
                        if (event == null) {
                            LogHelper.error3("CruxLevHelper", "onCruxEvent eventObject is null for ", scope, eventId);
                        } else {
                            notifyErrorMsgCodeChanged((Integer)event);
                        }
                        break;
                }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(MessageType.Lev);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    private void notifyErrorMsgCodeChanged(final int errorMsgCode) {
        LogHelper.verbose("CruxLevHelper", "notifyErrorMsgCodeChanged");
        // Returns early when no listener is registered, so nothing is posted.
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
