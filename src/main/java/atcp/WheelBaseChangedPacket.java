/*
 * Event reporting a new wheel base as one unsigned short, read after the event code and stored
 * unscaled as an int.
 */
package atcp;

import com.ralrevio.common.codecs.Decoder;

public class WheelBaseChangedPacket extends EventPacket {

	private final int wheelBase;

	protected WheelBaseChangedPacket(Decoder decoder, EventCode eventCode) {
		super(264, eventCode);
		this.wheelBase = decoder.readUShort();
	}

	public int getWheelBase() {
		return wheelBase;
	}

	@Override
	public String toString() {
		return "ATCPE_WheelBaseChangedPacket [" + wheelBase + "]";
	}

}
