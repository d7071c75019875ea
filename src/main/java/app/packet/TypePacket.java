/*
 * Holds a MachineType under packet code 174, built either directly through the constructor or by
 * read, which decodes one unsigned byte.
 */
package app.packet;

import app.packet.field.MachineType;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TypePacket extends Packet {
    private final MachineType type;

    public TypePacket(MachineType type) {
        super(174);

        this.type = type;
    }

    /**
     * Returns null instead of a packet when fromCode yields no type for the byte, so callers must
     * check the result.
     */
    public static TypePacket read(Decoder decoder) {
        MachineType type = MachineType.fromCode(decoder.readUnsignedByte());
        if (type == null) {
            return null;
        } else {
            return new TypePacket(type);
        }
    }

    public MachineType getMachineType() {
        return type;
    }

    @Override
    public String toString() {
        return "GCTypePacket [typeCode=" + type.toString() + "]";
    }
}
