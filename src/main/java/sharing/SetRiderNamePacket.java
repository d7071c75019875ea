/*
 * Decodes a rider name packet, opcode 190, that holds a rider id, a name string and a count byte.
 */
package sharing;

import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public class SetRiderNamePacket extends SharePacket {

    private static final TagLogger log = new TagLogger("BSetRiderLocationPacket");
    private final int              riderId;
    private final String           name;
    private final int              count;

    private SetRiderNamePacket(int riderId, String name, int count) {
        super(190);
        this.riderId = riderId;
        this.name = name;
        this.count = count;
    }

    /**
     * The wire order is a short rider id, an unsigned byte count, then the string. This differs
     * from the constructor's argument order, so the constructor call reorders the values. Any
     * exception is logged and returns null.
     */
    public static SetRiderNamePacket decodePacket(Decoder decoder) {
        try {
            int riderId = decoder.readShort();
            int count = decoder.readUnsignedByte();
            String name = decoder.readString();
            return new SetRiderNamePacket(riderId, name, count);
        } catch (Exception e) {
            log.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public int getRiderId() {
        return riderId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BSetRiderNamePacket [id=" + riderId + ", name=" + name + ", count=" + count + "]";
    }

}
