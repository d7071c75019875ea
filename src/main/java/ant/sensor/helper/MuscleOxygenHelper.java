/*
 * Keeps the AntMoxyDevice passed to setSessionState as shared state guarded by the holder's
 * monitor. It registers the session-state control point capability after each such call. Incoming
 * packets are not processed, and clearing listeners does nothing.
 */
package ant.sensor.helper;

import activity.download.AbstractFeature;
import activity.download.CharacteristicHelper;
import ant.device.AntMoxyDevice;
import app.capability.SensorMessages;
import app.log.TagLogger;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenHelper extends AbstractFeature
{
    private static final TagLogger        logger = new TagLogger("ANTPlusMuscleOxygenSessionStateControlHelper");

    // Shared state variables
    private final StateHolder       holder = new StateHolder();

    private static class StateHolder {
        AntMoxyDevice state = null;
    }
    
    public MuscleOxygenHelper(CharacteristicHelper.HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
       
    }

    /**
     * The state is swapped under the lock, but the capability is registered afterwards outside it,
     * on every call, including one with a null state.
     */
    public void setSessionState(AntMoxyDevice state){
        synchronized (holder){
            this.holder.state = state;
        }
        registerCapability(SensorMessages.MessageType.SessionStateControlPoint);
    }


    @Override
    protected void clearListeners() {
       
      
    }

}
