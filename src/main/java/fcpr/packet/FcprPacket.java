/*
 * Base class for FCPR response packets and the factory that builds them. parse picks a subclass
 * from the unsigned first byte. Each subclass constructor passes its own message type and the raw
 * bytes to the constructor here, which reads the result code from byte 1. Subclasses check
 * isSuccess before decoding their own fields.
 */
package fcpr.packet;

import app.codec.ByteUtils;
import app.log.TagLogger;
import com.ralrevio.connector.packets.Packet;

/**
 * FCPR_Packet
 * 
 * 
 */
public abstract class FcprPacket extends Packet {
	
	private static final TagLogger logger = new TagLogger("FCPR_Packet");
	
	protected static enum ResultCode {
		AUTHENTICATION_FAILED(8),
		DEVICE_INFO_MISMATCH(9),
		ENABLE_DEBUG_FAILED(7),
		INIT_DATA_TRANSFER_FAILED(3),
		NOT_READY(6),
		OPCODE_NOT_SUPPORTED(5),
		RESERVED(0),
		SUCCESS(1),
		UNSPECIFIED_ERROR(2),
		WRONG_STATE(4);

		/**
		 * Cached because values() returns a new array on every call; fromCode scans this copy
		 * instead.
		 */
		private static final ResultCode[] CONSTANTS = values();

		private final byte code;

		private ResultCode(final int code)
		{
			this.code = (byte)code;
		}		
		
		public static ResultCode fromCode(final byte code)
        {
            for (ResultCode resultCode: CONSTANTS) {
                if (resultCode.getCode() == code) {
                    return resultCode;
                }
            }
            // A byte matching no known code, such as 0x0B, maps to UNSPECIFIED_ERROR rather than
            // null, so status is never null.
            return UNSPECIFIED_ERROR;
        }
		
		public byte getCode()
		{
			return code;
		}
	}
	
	
	private final ResultCode status;
			
	protected FcprPacket(int msgType, byte[] payload) {
		super(msgType);
		// A one-byte payload, holding only the op code, has no status byte and counts as
		// UNSPECIFIED_ERROR, so isSuccess is false.
		status = payload.length > 1 ? ResultCode.fromCode(payload[1]) : ResultCode.UNSPECIFIED_ERROR;
	}

	public static FcprPacket parse(byte [] bytes){
		if (bytes == null || bytes.length == 0) {
			logger.error("create empty FCPR packet");
			return null;
		}
		// Java bytes are signed, so 0x80 reads as -128; unsigned turns it into 128, which selects
		// GoToDfuModePacket.
		int ant_packet_type = ByteUtils.unsigned(bytes[0]);
		switch(ant_packet_type){
		case 16:
			return new EnableJtagPacket(bytes);
		case 17:
			return new DisableJtagPacket(bytes);
		case 11:
			return new BootloadVersionPacket(bytes);
		case 128:
			return new GoToDfuModePacket(bytes);
		case 3:
			return new InitDataTransferPacket(bytes);
		case 7:
			return new EndTransferPacket(bytes);
		case 10:
			return new EnableDebugPacket(bytes);
		case 12:
			return new DisableDebugPacket(bytes);
		case 32:
			return new ReadDeviceInfoPacket(bytes);
		case 35:
			return new ReadIdInfoPacket(bytes);
		case 48:
		    return new SelfTestCommandPacket(bytes);
		default:
			// Unknown op codes return null, as do null or empty input, so callers must handle a
			// null result.
			logger.error("create unexpected FCPR op code", ant_packet_type);
			return null;
		}
 		
	}

	public boolean isSuccess()
	{
		return status == ResultCode.SUCCESS;
	}

	public ResultCode getStatus()
	{
		return status;
	}
}
