/*
 * Event reporting changed tilt limits as two shorts read in order, minimum then maximum, each
 * divided by 100. Raw values 100 and 4500 give 1.0 and 45.0.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class TiltLimitsChangedPacket extends EventPacket {

	final private double minTilt;
	final private double maxTilt;

	protected TiltLimitsChangedPacket(Decoder decoder, EventCode eventCode) {
		super(267, eventCode);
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
		return "ATCPE_TiltLimitsChangedPacket [" + minTilt + "," + maxTilt + "]";
	}

}
