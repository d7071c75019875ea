/*
 * Base class for replies on the control point channel, each holding the opcode passed to
 * ControlPointPacket and the decoded response code. fromBytes reads the opcode from byte 0 and the
 * response code from byte 1, then picks the subclass that parses the rest. The get and set
 * variants of a setting share one subclass because they are decoded the same way. Subclasses read
 * their payload only when isSuccess is true.
 */
package app.melraren;

import android.util.SparseArray;

import app.packet.ControlPointPacket;
import app.log.TagLogger;

public abstract class DcprResponsePacket
extends ControlPointPacket
{
    private final static TagLogger log = new TagLogger("DCPR_Packet");

    /**
     * Logs an error and returns null when the opcode has no case below, so callers must check for
     * null.
     */
    public static DcprResponsePacket fromBytes(byte[] data) {

        Opcode op = Opcode.fromValue(data[0]);
        ResponseCode responseCode = ResponseCode.fromValue(data[1]);
        // Most subclasses read their payload from byte 2, right after the opcode and response
        // code; PageIndexPacket receives that offset as an argument.
        switch(op) {
            case GET_BACKLIGHT:
            case SET_BACKLIGHT:
                return new BacklightPacket(data, responseCode);
            case GET_COLOR_INVERTED:
            case SET_COLOR_INVERTED:
                return new InvertedPacket(data, responseCode);
            case GET_CONFIG_VERSIONS:
                return new ConfigVersionsPacket(data, responseCode);
            case GET_DATE:
            case SET_DATE:
                return new DatePacket(data, responseCode);
            case GET_DATE_DISPLAY_OPTIONS:
            case SET_DATE_DISPLAY_OPTIONS:
                return new DateDisplayOptionsPacket(data, responseCode);
            case GET_NOTIFICATION_DISPLAY:
            case SET_NOTIFICATION_DISPLAY:
                return new NotificationDisplayPacket(data, responseCode);
            case GET_PAGE:
            case SET_PAGE:
                return new PageIndexPacket(data, 2, responseCode);
            case SET_AUTO_PAGE_SCROLL:
                return new AutoPageScrollPacket(data, responseCode);
            case SET_SLEEP_ON_DISCONNECT:
                return new SleepOnDisconnectPacket(data, responseCode);
            case PLAY_SOUND:
                return new PlaySoundPacket(data, responseCode);
            default:
                log.error("create unexpected DCPR op code", op);
                return null;
        }
    }

    private final ResponseCode responseCode;

    /**
     * opcode is a fixed value the subclass passes, for example 0x4B for backlight replies, not the
     * byte taken from the reply.
     */
    protected DcprResponsePacket(int opcode, ResponseCode responseCode) {

        super(opcode);
        this.responseCode = responseCode;
    }

    /**
     * Wire values run from 0x00 to 0x04, and only SUCCESS makes isSuccess true.
     */
    public enum ResponseCode
    {
        NOT_SUPPORTED(0x03),
        RESERVED(0x00),
        SUCCESS(0x01),
        UNKNOWN_OPCODE(0x02),
        UNSPECIFIED_ERROR(0x04);

        private final static SparseArray byValue;
        static {
            byValue = new SparseArray();
            for(ResponseCode code: values()) {
                byValue.put(code.getValue(), code);
            }
        }

        /**
         * Any byte without a constant maps to UNSPECIFIED_ERROR rather than null, so replies built
         * by fromBytes never carry a null response code.
         */
        public static ResponseCode fromValue(byte value) {

            // The byte is widened to int for the lookup, so 0x01 finds SUCCESS.
            ResponseCode code = (ResponseCode)byValue.get(value);
            return (code != null) ? code : UNSPECIFIED_ERROR;
        }

        private final byte value;

        ResponseCode(int value) {

            this.value = (byte)value;
        }

        public byte getValue() {

            return value;
        }
    }

    public ResponseCode getResponseCode() {

        return responseCode;
    }

    public boolean isSuccess() {

        return (responseCode == ResponseCode.SUCCESS);
    }
}
