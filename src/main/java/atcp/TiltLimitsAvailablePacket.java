/*
 * Event carrying tilt limits as two shorts, minimum first and then maximum, each divided by 100.
 * Its layout matches the limits-changed event and the limits response.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class TiltLimitsAvailablePacket extends EventPacket {

	final private double minTilt;
	final private double maxTilt;

	protected TiltLimitsAvailablePacket(Decoder decoder, EventCode eventCode) {
		super(268, eventCode);
		this.minTilt = (decoder.readShort() / 100d);
		this.maxTilt = (decoder.readShort() / 100d);
	}

	public double getMaxTilt() {
		return maxTilt;
	}

	public double getMinTilt() {
		return minTilt;
	}

	@Override
	public String toString() {
		return "ATCPE_TiltLimitsAvailablePacket [" + minTilt + "," + maxTilt + "]";
	}

}
