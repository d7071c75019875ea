/*
 * Response carrying the wheel base, read with readUShort and stored unscaled as an int, unlike the
 * tilt values, which are divided by 100.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetWheelBasePacket extends ResponsePacket {

	private final int wheelBase;

	protected GetWheelBasePacket(int requestId, Decoder decoder) {
		super(256, requestId);
		this.wheelBase = decoder.readUShort();
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_WHEEL_BASE.getCode();
	}

	public int getWheelBase() {
		return wheelBase;
	}

	@Override
	public String toString() {
		return "ATCPR_GetWheelBasePacket [" + wheelBase + "]";
	}

}
