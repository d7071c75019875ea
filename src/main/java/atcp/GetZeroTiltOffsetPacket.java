/*
 * Response carrying the zero tilt offset as one short divided by 100f. The result is held as a
 * float rather than the double used by most tilt fields, so a raw 150 becomes 1.5.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetZeroTiltOffsetPacket extends ResponsePacket {

	private final float zeroTiltOffset;

	protected GetZeroTiltOffsetPacket(int requestId, Decoder decoder) {
		super(310, requestId);
		this.zeroTiltOffset = decoder.readShort() / 100f;
	}

	public float getZeroTiltOffset() {
		return zeroTiltOffset;
	}

	@Override
	public String toString() {
		return "ATCPR_GetZeroTiltOffsetPacket [" + zeroTiltOffset + "]";
	}

}
