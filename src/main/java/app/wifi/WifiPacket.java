/*
 * Dispatches an incoming wifi message. The first unsigned byte is looked up as an Opcode, and the
 * matching packet decoder reads the rest from the same Decoder. Opcode keeps a SparseArray from
 * wire code to constant, filled once in a static block that rejects duplicate codes. decode
 * returns null for unknown codes, for the two connect-hidden request opcodes, for UNKNOWN_OP_CODE,
 * and when the chosen decoder fails.
 */
package app.wifi;

import android.util.SparseArray;

import app.log.TagLogger;
import app.packet.ControlPointPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * Base class of the wifi packets, decoded by opcode.
 */
public abstract class WifiPacket extends ControlPointPacket {

    private static final TagLogger LOG = new TagLogger("BWifiPacket");

    public enum Opcode {

        CONNECT(5),
        CONNECT_HIDDEN(11),
        CONNECT_HIDDEN_LAST(12),
        CONNECT_HIDDEN_RSP(13),
        FORGET(6),
        START_SCAN(2),
        STOP_SCAN(3),
        WIFI_NETWORK_DATA(7),
        WIFI_NETWORK_NAME(8),
        WIFI_STATE(4),
        ALLOW(9),
        UNKNOWN_OP_CODE(10);

        /**
         * A raw SparseArray keyed by wire code, so fromCode must cast what it gets back.
         */
        private static SparseArray BY_CODE = new SparseArray();

        static {
            for (Opcode value : Opcode.values()) {
                // A key already present means two constants share a code; class initialisation
                // then fails instead of letting one shadow the other.
                if (BY_CODE.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(value.code, value);
            }
        }

        private final int code;

        Opcode(int code) {
            this.code = code;
        }

        /**
         * Convert an opcode code to its enum value
         *
         * @param code the opcode.
         * @return the enum.
         */
        public static Opcode fromCode(int code) {
            // Codes 2 to 13 are each mapped; any other value, such as 0 or 14, gives null.
            return (Opcode) BY_CODE.get(code);
        }

        /**
         * Query the uint opcode code.
         *
         * @return the code.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Constructor.
     *
     * @param packetType the packet type.
     */
    public WifiPacket(int packetType) {
        // The packet type is separate from the opcode: for example, the CONNECT opcode is 5, but
        // its response passes 149 here.
        super(packetType);
    }

    /**
     * Parse the message.
     *
     * @return the decoded packet, or null if it can't be decoded.
     */
    public static WifiPacket decode(Decoder decoder) {
        int opcodeInt = decoder.readUnsignedByte();
        Opcode opcode = Opcode.fromCode(opcodeInt);
        if (opcode == null) {
            LOG.error("Unrecognized opcode", opcodeInt);
            return null;
        }
        // Each case passes on the decoder already positioned after the opcode byte.
        switch (opcode) {
            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST:
                LOG.error("create unexpected opcode received", opcode);
                return null;
            case UNKNOWN_OP_CODE:
                LOG.error("create UNKNOWN_OP_CODE received");
                return null;
            case START_SCAN:
                return StartWifiScanPacket.decodeRsp(decoder);
            case STOP_SCAN:
                return StopWifiScanPacket.decodeRsp(decoder);
            case WIFI_STATE:
                return WifiStatusPacket.decodeRsp(decoder);
            case CONNECT:
                return ConnectWifiCodec.decode(decoder);
            case FORGET:
                return ForgetWifiPacket.decodeRsp(decoder);
            case ALLOW:
                return AllowWifiPacket.decodeRsp(decoder);
            case CONNECT_HIDDEN_RSP:
                return ConnectHiddenWifiCodec.decode(decoder);
            case WIFI_NETWORK_DATA:
                return WifiNetworkDataPacket.decodeRsp(decoder);
            case WIFI_NETWORK_NAME:
                return WifiNetworkNamePacket.decodeRsp(decoder);
        }
        // Every current constant returns above, so this is reached only if an Opcode is added
        // without a case.
        throw new AssertionError(opcode.name());
    }
}
