/*
 * Response to setting the target tilt. The payload is one short divided by 100, so a raw 1500
 * becomes 15.0.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class SetTargetTiltPacket extends ResponsePacket {

	private final double targetTilt;

	protected SetTargetTiltPacket(int requestId, Decoder decoder) {
		super(259, requestId);
		this.targetTilt = (decoder.readShort() / 100d);
	}

	public double getTargetTilt() {
		return targetTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_SetTargetTiltPacket [" + targetTilt + "]";
	}

}
