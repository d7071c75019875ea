/*
 * Response carrying the tilt mode as a single unsigned byte, which is mapped through
 * LockState.fromCode.
 */
package atcp;

import app.capability.LockState;

import com.ralrevio.common.codecs.Decoder;

public class GetTiltModePacket extends ResponsePacket {

	private final LockState tiltMode;

	protected GetTiltModePacket(int requestId, Decoder decoder) throws PacketDecodingError {
		super(262, requestId);
		
        final int tiltModeCode = decoder.readUnsignedByte();
        
        final LockState lockState = LockState.fromCode(tiltModeCode);
        
        // An unmapped code throws PacketDecodingError, which propagates out of decodeResponse and
        // decode. By contrast, an unknown op code only yields null.
        if (lockState == null)
           throw new PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
        
		tiltMode = lockState;
	}

	public static byte getOpCode() {
		return (byte) OpCode.GET_TILT_MODE.getCode();
	}
	
	public LockState getTiltMode() {
		return tiltMode;
	}

	@Override
	public String toString() {
		return "ATCPR_GetTiltModePacket [" + tiltMode + "]";
	}

}
