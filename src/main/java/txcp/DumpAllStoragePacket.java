/*
 * Response to request code 71, reporting how many bytes a full storage dump will take.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class DumpAllStoragePacket extends ResponsePacket {

    private final long dumpSizeBytes;

    public DumpAllStoragePacket(ResponseCode rspCode, Decoder decoder) {
        super(118, rspCode);
        // The size is read only on success; otherwise -1 marks it absent, and a long can hold that
        // alongside any unsigned 32-bit value.
        if (isSuccess()) {
            this.dumpSizeBytes = decoder.readUInt32();
        } else {
            this.dumpSizeBytes = -1;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getResponseCode()
                + "]";
    }
}
