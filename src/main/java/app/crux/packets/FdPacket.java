/*
 * A packet of type 0x30 whose payload is every byte left in the decoder, kept as read. getData
 * returns that same array, not a copy.
 */
package app.crux.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class FdPacket extends Packet {
    private final byte[] data;

    public FdPacket(Decoder decoder) {
        super(0x30);

        this.data = decoder.readRemainingBytes();
    }

    public byte[] getData() {
        return this.data;
    }

    @Override
    public String toString() {
        return "FD_Packet [data=" + Arrays.toString(this.data) + "]";
    }
}
