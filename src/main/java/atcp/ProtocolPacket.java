/*
 * Entry point for decoding a protocol packet. decode reads a one-byte type code and dispatches to
 * EventPacket.decodeEvent or ResponsePacket.decodeResponse, each of which reads further header
 * bytes from the same decoder before a concrete subclass reads the payload. Unknown type, event or
 * op codes are logged and produce null, while an unmapped tilt mode throws PacketDecodingError, so
 * callers must handle both outcomes. OpCode also supplies the byte values returned by the static
 * getOpCode methods of the response classes.
 */
package atcp;

import app.log.LogHelper;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class ProtocolPacket extends Packet {

	private static final TagLogger logger = new TagLogger("ATCP_Packet");

	public static enum TypeCode {
        EVENT_PACKET(0x00fd), // 253
        RESPONSE_PACKET(0x00fe), // 254
        ;

        public final static TypeCode[] VALUES = TypeCode.values();

        private final int code;

        private TypeCode(int code) {
            this.code = code;
        }

        public static TypeCode fromCode(int code) {
            for (TypeCode value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }

    }

    /**
     * fromCode returns null for a byte not listed here. Every code fits in one byte, which the
     * byte casts in getOpCode rely on.
     */
    public static enum OpCode {
        GET_HUB_HEIGHT(0x01), // 1
        SET_HUB_HEIGHT(0x02),
        GET_WHEEL_BASE(0x03),
        SET_WHEEL_BASE(0x04),

        GET_TARGET_TILT(0x65), // 101
        SET_TARGET_TILT(0x66), // 102
        GET_TILT_MODE(0x67), // 103
        GET_TILT(0x68), // 104
        GET_TILT_LIMITS(0x69), // 105
        SET_ZERO_TILT_OFFSET(0x6a), // 106
        GET_ZERO_TILT_OFFSET(0x6b), // 107

        ;

        public final static OpCode[] VALUES = OpCode.values();

        private final int code;

        private OpCode(int code) {
            this.code = code;
        }

        public static OpCode fromCode(int code) {
            for (OpCode value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

    }

	protected ProtocolPacket(int classId) {
		super(classId);
	}

	public static ProtocolPacket decode(Decoder decoder) throws PacketDecodingError {

		final int tx = decoder.readUnsignedByte();
		final TypeCode typeCode = TypeCode.fromCode(tx);

		if (typeCode == null) {
			logger.error("create invalid type code", tx);
			return null;
		}

		// Both constants have a case, so default is reached only if TypeCode gains a constant
		// without one.
		switch (typeCode) {
			case EVENT_PACKET:
				return EventPacket.decodeEvent(decoder);
			case RESPONSE_PACKET:
				return ResponsePacket.decodeResponse(decoder);
			default:
				LogHelper.assertFailed("Unexpected type code " + typeCode);
				return null;
		}
	}

}
