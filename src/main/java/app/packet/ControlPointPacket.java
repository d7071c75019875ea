/*
 * Base for a display's control point packets, with the Opcode enum mapping each command to the
 * byte that starts its message; subclasses pass their packet type through the protected
 * constructor.
 */
package app.packet;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

/**
 * A packet of a display's control point, whose messages start with an Opcode byte.
 */
public abstract class ControlPointPacket extends Packet {

    public enum Opcode {
        GET_BACKLIGHT(0x01),
        SET_BACKLIGHT(0x02),
        GET_COLOR_INVERTED(0x03),
        SET_COLOR_INVERTED(0x04),
        GET_DATE(0x05),
        SET_DATE(0x06),
        GET_DATE_DISPLAY_OPTIONS(0x07),
        SET_DATE_DISPLAY_OPTIONS(0x08),
        GET_NOTIFICATION_DISPLAY(0x09),
        SET_NOTIFICATION_DISPLAY(0x0A),
        GET_PAGE(0x0B),
        SET_PAGE(0x0C),
        GET_CONFIG_VERSIONS(0x0D),
        SET_AUTO_PAGE_SCROLL(0x0E),
        SET_SLEEP_ON_DISCONNECT(0x0F),
        PLAY_SOUND(0x10);

        /**
         * Filled once in the static block from values(); the byte is widened to an int key on both
         * put and get, so lookups match consistently.
         */
        private static final SparseArray<Opcode> byValue = new SparseArray<>();

        static {
            for (Opcode op : values()) {
                byValue.put(op.value, op);
            }
        }

        private final byte value;

        Opcode(int value) {
            // Narrowed to a byte; every listed value, from 0x01 to 0x10, fits, so the cast loses
            // nothing.
            this.value = (byte) value;
        }

        /**
         * Null for a byte that is no opcode.
         */
        public static Opcode fromValue(byte value) {
            return byValue.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

    protected ControlPointPacket(int type) {
        super(type);
    }
}
