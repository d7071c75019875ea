/*
 * Response carrying the tilt limits as two shorts in fixed order, minimum then maximum, each
 * divided by 100. Raw values 500 and 3000 give 5.0 and 30.0.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class GetTiltLimitsPacket extends ResponsePacket {

	private final double minTilt;
	private final double maxTilt;

	protected GetTiltLimitsPacket(int requestId, Decoder decoder) {
		super(261, requestId);
		// The minimum must be read before the maximum; swapping these two lines would swap the
		// limits.
		this.minTilt = (decoder.readShort() / 100d);
		this.maxTilt = (decoder.readShort() / 100d);
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_TILT_LIMITS.getCode();
	}

	public double getMaxTilt() {
		return maxTilt;
	}

	public double getMinTilt() {
		return minTilt;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTiltLimitsPacket [" + minTilt + "," + maxTilt + "]";
	}

}
