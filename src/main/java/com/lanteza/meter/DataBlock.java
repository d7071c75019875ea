/*
 * Holds a fixed-size byte buffer whose named fields are placed by a Layout. Each add call on the
 * Layout appends a slot at the current end, so offsets follow insertion order. The typed getters
 * and setters look up the slot by name and encode values little-endian. An unknown name makes a
 * getter return null and a setter do nothing. Floats and doubles are stored as raw IEEE bit
 * patterns through the int and long accessors. The layout must be complete before the first
 * constructor runs, because the array is sized from it once.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;

abstract class DataBlock {

    private final byte[] data;
    private final Layout layout;

    // Constructors

    DataBlock(Layout layout) {
        this.layout = layout;
        // The size is read only here, so fields added to the layout afterwards lie past the end of
        // the array and throw ArrayIndexOutOfBoundsException when accessed.
        this.data = new byte[layout.getSize()];
    }

    // Static functions

    static int readInt(byte[] field, int offset) {
        // The byte at offset is the least significant. For example, bytes 0x01, 0x00, 0x00, 0x80
        // give 0x80000001.
        int result = (field[offset + 3] << 24) & 0xFF000000;
        result |= (field[offset + 2] << 16) & 0x00FF0000;
        result |= (field[offset + 1] << 8) & 0x0000FF00;
        // The mask is needed because a byte is sign-extended on promotion, so byte -1 would
        // otherwise OR in 0xFFFFFFFF.
        result |= (int)(field[offset]) & 0x000000FF;
        return result;
    }

    static void writeInt(byte[] field, int offset, int value) {
        field[offset] = (byte)(value & 0xFF);
        field[offset + 1] = (byte)((value >> 8) & 0xFF);
        field[offset + 2] = (byte)((value >> 16) & 0xFF);
        field[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    static short readShort(byte[] field, int offset) {
        int result = (field[offset + 1] << 8) & 0x0000FF00;
        result |= (int)(field[offset]) & 0x000000FF;
        // The cast keeps the 16-bit sign, so bytes 0xFF, 0xFF read as -1.
        return (short)result;
    }

    // Static classes

    static final class Layout {

        /**
         * Maps a name to its slot. Adding the same name again points the name at the new slot,
         * while size still grows past the old bytes.
         */
        private final Map slots = new HashMap();
        private int size = 0;

        // Static classes

        static final class Slot {

            private final int offset;
            private final int length;

            // Constructor

            Slot(int offset, int length) {
                this.offset = offset;
                this.length = length;
            }
        }

        // Methods

        void addLong(String name) {
            this.addField(name, 8);
        }

        void addFloat(String name) {
            this.addField(name, 4);
        }

        void addInt(String name) {
            this.addField(name, 4);
        }

        void addShort(String name) {
            this.addField(name, 2);
        }

        void addField(String name, int length) {
            // The offset is the running size. For example, addInt("a"), addShort("b"),
            // addLong("c") place a at 0..3, b at 4..5 and c at 6..13, giving size 14.
            Slot slot = new Slot(this.size, length);
            this.slots.put(name, slot);
            this.size += length;
        }

        Slot find(String field) {
            return (Slot)this.slots.get(field);
        }

        int getSize() {
            return this.size;
        }
    }

    // Methods

    byte[] getData() {
        // Returns the backing array itself, so writes through it change the field values.
        return this.data;
    }

    byte[] getBytes(String name) {
        byte[] value = null;
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            // Copies exactly the slot's length into a new array, so the caller can change it
            // without affecting the block.
            value = new byte[slot.length];
            System.arraycopy(this.data, slot.offset, value, 0, slot.length);
        }

        return value;
    }

    int getSize() {
        return this.data.length;
    }

    Double getDouble(String name) {
        final Long value = this.getLong(name);
        return value != null ? Double.longBitsToDouble(value) : null;
    }

    Float getFloat(String name) {
        final Integer value = this.getInt(name);
        return value != null ? Float.intBitsToFloat(value) : null;
    }

    Integer getInt(String name) {
        Integer value = null;
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            value = readInt(this.data, slot.offset);
        }

        return value;
    }

    Long getLong(String name) {
        Long value = null;
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            // Uses the same little-endian order widened to eight bytes. Each byte is cast to long
            // before shifting, so shifts of 32 and more act on 64 bits.
            long temp  = ((long)this.data[slot.offset + 7] << 56) & 0xFF00000000000000L;
            temp |= ((long)this.data[slot.offset + 6] << 48) & 0x00FF000000000000L;
            temp |= ((long)this.data[slot.offset + 5] << 40) & 0x0000FF0000000000L;
            temp |= ((long)this.data[slot.offset + 4] << 32) & 0x000000FF00000000L;
            temp |= ((long)this.data[slot.offset + 3] << 24) & 0x00000000FF000000L;
            temp |= ((long)this.data[slot.offset + 2] << 16) & 0x0000000000FF0000L;
            temp |= ((long)this.data[slot.offset + 1] << 8) & 0x000000000000FF00L;
            temp |= (long)(this.data[slot.offset]) & 0x00000000000000FFL;
            value = temp;
        }

        return value;
    }

    Short getShort(String name) {
        Short value = null;
        final Layout.Slot slot = this.layout.find(name);

        if(slot != null) {
            value =  readShort(this.data, slot.offset);
        }

        return value;
    }

    void setBytes(String name, byte[] value) {
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            // The value must hold at least slot.length bytes, or arraycopy throws
            // IndexOutOfBoundsException. Any extra bytes are ignored.
            System.arraycopy(value, 0, this.data, slot.offset, slot.length);
        }
    }

    void setDouble(String name, double value) {
        // Raw bits keep NaN payloads, so getDouble returns exactly the stored bits.
        this.setLong(name, Double.doubleToRawLongBits(value));
    }

    void setFloat(String name, float value) {
        this.setInt(name, Float.floatToRawIntBits(value));
    }

    void setInt(String name, int value) {
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
           writeInt(this.data, slot.offset, value);
        }
    }

    void setLong(String name, long value) {
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            this.data[slot.offset] = (byte)(value & 0x00000000000000FFL);
            this.data[slot.offset + 1] = (byte)((value >> 8) & 0x00000000000000FFL);
            this.data[slot.offset + 2] = (byte)((value >> 16) & 0x00000000000000FFL);
            this.data[slot.offset + 3] = (byte)((value >> 24) & 0x00000000000000FFL);
            this.data[slot.offset + 4] = (byte)((value >> 32) & 0x00000000000000FFL);
            this.data[slot.offset + 5] = (byte)((value >> 40) & 0x00000000000000FFL);
            this.data[slot.offset + 6] = (byte)((value >> 48) & 0x00000000000000FFL);
            this.data[slot.offset + 7] = (byte)((value >> 56) & 0x00000000000000FFL);
        }
    }

    void setShort(String name ,short value) {
        final Layout.Slot slot = this.layout.find(name);

        if (slot != null) {
            this.data[slot.offset] = (byte)(value & 0xFF);
            this.data[slot.offset + 1] = (byte)((value >> 8) & 0xFF);
        }
    }

    /**
     * Wraps the given array without copying it and does not check its length against the layout.
     * getSize reports the array's length.
     */
    DataBlock(Layout layout, byte[] data) {
        this.layout = layout;
        this.data = data;
    }
}
