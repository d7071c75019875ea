/*
 * Event reporting a new target tilt, read after the event code as one short divided by 100. A raw
 * 2000 gives 20.0.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class TargetTiltChangedPacket extends EventPacket {

	private final double targetTilt;

	protected TargetTiltChangedPacket(Decoder decoder, EventCode eventCode) {
		super(265, eventCode);
		this.targetTilt = (decoder.readShort() / 100d);
	}

	public double getTargetTilt() {
		return targetTilt;
	}

	@Override
	public String toString() {
		return "ATCPE_TargetTiltChangedPacket [" + targetTilt + "]";
	}

}
