/*
 * Response carrying the current tilt, read after the op code and request id as one short divided
 * by 100. A raw 75 becomes 0.75.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetTiltPacket extends ResponsePacket {

	private final double tilt;

	protected GetTiltPacket(int requestId, Decoder decoder) {
		super(260, requestId);
		this.tilt = (decoder.readShort() / 100d);
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_TILT.getCode();
	}

	public double getTilt() {
		return tilt;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTiltPacket [" + tilt + "]";
	}

}
