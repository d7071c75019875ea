/*
 * Response carrying the target tilt. It is read as one short and divided by 100, so a raw 1234
 * becomes 12.34.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetTargetTiltPacket extends ResponsePacket {

	private final double targetTilt;

	protected GetTargetTiltPacket(int requestId, Decoder decoder) {
		super(258, requestId);
		this.targetTilt = (decoder.readShort() / 100d);
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_TARGET_TILT.getCode();
	}

	public double getTargetTilt() {
		return targetTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTargetTiltPacket [" + targetTilt + "]";
	}

}
