/*
 * Event reporting the current tilt as one short divided by 100, so a raw 5 gives 0.05.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class TiltChangedPacket extends EventPacket {

	private final double tilt;

	protected TiltChangedPacket(Decoder decoder, EventCode eventCode) {
		super(266, eventCode);
		this.tilt = (decoder.readShort() / 100d);
	}

	public double getTilt() {
		return tilt;
	}

	@Override
	public String toString() {
		return "ATCPE_TiltChangedPacket [" + tilt + "]";
	}

}
