/*
 * Decodes an upgrade action response, an action byte followed by a success flag, into Rsp on a
 * DevicePacket built with 198.
 */
package brareno;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class UpgradeActionPacket extends DevicePacket {
    private static final TagLogger log = new TagLogger("BUpgradeActionPacket");

    /**
     * Unlike the other decoders here it catches nothing, so a decoder exception reaches the caller
     * instead of becoming null.
     */
    public static Rsp decode(Decoder decoder) {
    	int upgradeAction = decoder.readUnsignedByte();        
        boolean success = decoder.readBoolean();
        return new Rsp(upgradeAction, success);
    }
    
    private final int upgradeAction;

	public int getUpgradeAction() {
		return upgradeAction;
	}
    
	/**
	 * Private, so only the nested Rsp can extend this class.
	 */
	private UpgradeActionPacket(int upgradeAction) {
        super(198);
        this.upgradeAction = upgradeAction;
    }
	
	public static class Rsp extends UpgradeActionPacket {            
        private final boolean success;

        public boolean isSuccess() {
			return success;
		}

		@Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + success +  "]";
        }

		private Rsp(int upgradeAction, boolean success) {
			super(upgradeAction);
			this.success = success;
		}           
    }

}
