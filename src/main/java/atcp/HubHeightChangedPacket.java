/*
 * Event reporting a new hub height. The payload after the event code is one unsigned short, stored
 * unscaled, with the same layout as the hub-height responses.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class HubHeightChangedPacket extends EventPacket {

	private final int hubHeight;

	protected HubHeightChangedPacket(Decoder decoder, EventCode eventCode) {
		super(263, eventCode);
		this.hubHeight = decoder.readUShort();
	}

	public int getHubHeight() {
		return hubHeight;
	}

	@Override
	public String toString() {
		return "ATCPE_HubHeightChangedPacket [" + hubHeight + "]";
	}

}
