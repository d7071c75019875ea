/*
 * Response to setting the hub height. Its payload is one unsigned short, stored unscaled and laid
 * out like the get response.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class SetHubHeightPacket extends ResponsePacket {

	private final int hubHeight;

	protected SetHubHeightPacket(int requestId, Decoder decoder) {
		super(255, requestId);
		this.hubHeight = decoder.readUShort();
	}

	public int getHubHeight() {
		return hubHeight;
	}

	@Override
	public String toString() {
		return "ATCPR_SetHubHeightPacket [" + hubHeight + "]";
	}

}
