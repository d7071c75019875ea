/*
 * Response to setting the wheel base. Its payload is one unsigned short, stored unscaled as an
 * int.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class SetWheelBasePacket extends ResponsePacket {

	private final int wheelBase;

	protected SetWheelBasePacket(int requestId, Decoder decoder) {
		super(257, requestId);
		this.wheelBase = decoder.readUShort();
	}

	public int getWheelBase() {
		return wheelBase;
	}

	@Override
	public String toString() {
		return "ATCPR_SetWheelBasePacket [" + wheelBase + "]";
	}

}
