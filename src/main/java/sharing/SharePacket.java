/*
 * Base and decoding entry point for share-related control-point packets. decode reads one opcode
 * byte, looks it up in Opcode, and hands the rest of the stream to the matching subclass decoder.
 * Each subclass passes its own numeric opcode to the ControlPointPacket constructor.
 */
package sharing;

import android.util.SparseArray;

import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import app.packet.ControlPointPacket;

public abstract class SharePacket extends ControlPointPacket {

    public enum Opcode {
        AUTH_DATA(0),
        DELETE_SHARE_SITE(1),
        GET_AUTH_STATUS(2),
        RIDER_LOC(3),
        RIDER_NAME(4),
        UNKNOWN_OP_CODE(5);

        private final byte                       code;
        private static SparseArray<        Opcode> codes = new SparseArray<>();

        Opcode(int code) {
            this.code = (byte) code;
		}

        public static Opcode fromCode(int code) {
            return codes.get(code);
        }

        // Ensure no duplicates
        static {
            // Fills the lookup table once, at class initialization. A repeated code throws
            // AssertionError, so Opcode fails to load instead of one constant silently shadowing
            // another.
            for (Opcode i : Opcode.values()) {
                if (codes.indexOfKey(i.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                codes.put(i.code, i);
            }
        }

    }

    private static final TagLogger log = new TagLogger("BSharePacket");

    public SharePacket(int opcode) {
        super(opcode);
    }

    /**
     * Byte values 0 to 5 map to constants, and fromCode gives null for any other byte. Unmapped
     * bytes and UNKNOWN_OP_CODE are logged and return null. The trailing throw is reached only if
     * a constant has no case, and it also satisfies Java's need for a return after the switch.
     */
    public static SharePacket decode(Decoder decoder) {
        int code = decoder.readUnsignedByte();
        Opcode packetCode = Opcode.fromCode(code);
        if (packetCode == null) {
            log.error("Unrecognized opcode", code);
            return null;
        }
        switch (packetCode) {
        case AUTH_DATA:
            return ShareAuthData.decode(decoder);
        case DELETE_SHARE_SITE:
            return DeleteShareSitePacket.decodePacket(decoder);
        case GET_AUTH_STATUS:
            return GetShareSiteAuthStatusPacket.decodePacket(decoder);
        case RIDER_LOC:
            return SetRiderLocationPacket.decodePacket(decoder);
        case RIDER_NAME:
            return SetRiderNamePacket.decodePacket(decoder);
        case UNKNOWN_OP_CODE:
            log.error("create UNKNOWN_OP_CODE received");
            return null;
        }
        throw new AssertionError(packetCode.name());
    }

}
