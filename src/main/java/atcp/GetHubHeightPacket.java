/*
 * Response to the hub-height query. Its payload is one unsigned short, read after the op code and
 * request id bytes that decodeResponse has already consumed.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetHubHeightPacket extends ResponsePacket {

	private final int hubHeight;

	protected GetHubHeightPacket(int requestId, Decoder decoder) {
		super(254, requestId);
		this.hubHeight = decoder.readUShort();
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_HUB_HEIGHT.getCode();
	}

	public int getHubHeight() {
		return hubHeight;
	}

	@Override
	public String toString() {
		return "ATCPR_GetHubHeightPacket [" + hubHeight + "]";
	}

}
