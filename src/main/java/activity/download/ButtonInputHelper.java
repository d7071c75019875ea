/*
 * Keeps the latest action for each button position and posts it to listeners on the main handler.
 * Input arrives only through setButtonAction, which timestamps the action, replaces any earlier
 * one for that position and notifies, all under the buttonState lock; incoming packets are
 * ignored. announceButtonInput registers the button capability on its own, since setButtonAction
 * does not register it.
 */
package activity.download;

import app.capability.ButtonEvent;
import app.capability.ButtonPosition;
import app.capability.HeartRateListener;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import app.time.DateValue;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ButtonInputHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "ButtonInputHelper";

    public ButtonInputHelper(HelperHost host) {
        super(host);
    }

    /**
     * One button action with the time it was set.
     */
    private static class ButtonInputData extends TimestampedEvent implements HeartRateListener {

        final ButtonPosition button;
        final ButtonEvent action;

        ButtonInputData(long timeMs, ButtonPosition button, ButtonEvent action) {
            super(timeMs);
            this.button = button;
            this.action = action;
        }

        @Override
        public String toString() {
            return "ButtonInputData [" + button + " " + action + "]";
        }
    }

    private static class ButtonInputState {
        /**
         * One entry per position; a new action for a position replaces the old one.
         */
        EnumMap<ButtonPosition, ButtonInputData> actions = new EnumMap<>(ButtonPosition.class);
    }

    private final ButtonInputState buttonState = new ButtonInputState();
    private final CopyOnWriteArraySet<Object> buttonListeners = new CopyOnWriteArraySet<>();

    private void notifyButtonInput(final HeartRateListener data) {
        LogHelper.info2(TAG, "notifyButtonInputData", data);
        // Returns without posting when no listener is registered.
        if (buttonListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = buttonListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Packets carry no button input for this helper; the method does nothing.
     */
    @Override
    public void onPacket(Packet packet) {
    }

    public void setButtonAction(ButtonPosition bp, ButtonEvent ba) {

        // A null position or action is rejected before anything is stored or posted.
        if (bp == null) throw new IllegalArgumentException();
        if (ba == null) throw new IllegalArgumentException();

        synchronized (buttonState) {
            // The time is taken when the action is set, not from any packet.
            ButtonInputData data = new ButtonInputData(DateValue.nowMs(), bp, ba);
            buttonState.actions.put(bp, data);
            notifyButtonInput(data);
        }
    }

    public void announceButtonInput() {
        registerCapability(MessageType.ButtonInput);
    }

    @Override
    protected void clearListeners() {
        buttonListeners.clear();
    }

}
