/*
 * Decodes response packets. decodeResponse reads an op code byte, then a request id byte, and
 * passes the request id and the same decoder to the subclass constructor for that op code, which
 * reads the payload. The request id is kept here and exposed through getRequestId.
 */
package atcp;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class ResponsePacket extends ProtocolPacket {

	private static final TagLogger logger = new TagLogger("ATCPR_Packet");

	public abstract static class ResponseStatus {

		/**
		 * Only the value 1 counts as success; any other value, including 0, does not.
		 */
		public static boolean isSuccessCode(int code) {
			return (code == 1);
		}
	}

	private final int requestId;

	protected ResponsePacket(int classId, int requestId) {
		super(classId);
		this.requestId = requestId;
	}

	public int getRequestId() {
		return requestId;
	}

	public boolean isSuccess() {
		return ResponseStatus.isSuccessCode(requestId);
	}

	public static ResponsePacket decodeResponse(Decoder decoder) throws PacketDecodingError {
		final int cx = decoder.readUnsignedByte();

		final OpCode opCode = OpCode.fromCode(cx);

		if (opCode == null) {
			logger.error("create invalid op code", cx);
			return null;
		}

		// Read only after the op code is known to be valid, so an unknown op code leaves this byte
		// unread in the decoder.
		final int rx = decoder.readUnsignedByte();

		// Every OpCode constant has a case here. Default catches only constants added later
		// without one, and it returns null after an assertion failure.
		switch (opCode) {
			case GET_HUB_HEIGHT:
				return new GetHubHeightPacket(rx, decoder);
			case SET_HUB_HEIGHT:
				return new SetHubHeightPacket(rx, decoder);
			case GET_WHEEL_BASE:
				return new GetWheelBasePacket(rx, decoder);
			case SET_WHEEL_BASE:
				return new SetWheelBasePacket(rx, decoder);
			case GET_TARGET_TILT:
				return new GetTargetTiltPacket(rx, decoder);
			case SET_TARGET_TILT:
				return new SetTargetTiltPacket(rx, decoder);
			case GET_TILT_MODE:
				return new GetTiltModePacket(rx, decoder);
			case GET_TILT:
				return new GetTiltPacket(rx, decoder);
			case GET_TILT_LIMITS:
				return new GetTiltLimitsPacket(rx, decoder);
			case SET_ZERO_TILT_OFFSET:
				return new SetZeroTiltOffsetPacket(rx, decoder);
			case GET_ZERO_TILT_OFFSET:
				return new GetZeroTiltOffsetPacket(rx, decoder);
			default:
				TagLogger.assertFailed("Unexpected op code " + opCode);
				return null;
		}
	}

}
