/*
 * Event reporting a new tilt mode as one unsigned byte, which is mapped through
 * LockState.fromCode.
 */
package atcp;

import app.capability.LockState;

import com.ralrevio.common.codecs.Decoder;

public class TiltModeChangedPacket extends EventPacket {

	private final LockState tiltMode;

	protected TiltModeChangedPacket(Decoder decoder, EventCode eventCode) throws PacketDecodingError {
		super(269, eventCode);

		final int tiltModeCode = decoder.readUnsignedByte();

		final LockState lockState = LockState.fromCode(tiltModeCode);

		// An unmapped code throws PacketDecodingError out through decodeEvent, instead of the null
		// that an unknown event code produces.
		if (lockState == null)
			throw new PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);

		this.tiltMode = lockState;
	}

	public LockState getTiltMode() {
		return tiltMode;
	}

	@Override
	public String toString() {
		return "ATCPE_TiltModeChangedPacket [" + tiltMode + "]";
	}

}
