/*
 * Decodes storage figures for one partition, a partition id byte followed by free and total sizes
 * as unsigned 32-bit values, into a DevicePacket built with 211; any decoding exception yields
 * null.
 */
package brareno;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class StorageInfoCfgPacket extends DevicePacket {
    private static final TagLogger log = new TagLogger("BStorageInfoCfgPacket");

    private StorageInfoCfgPacket(int partitionId, long freeBytes, long totalBytes) {
        super(211);
        this.partitionId = partitionId;
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public static StorageInfoCfgPacket decode(Decoder decoder) {
        try {
        	int partitionId = decoder.readUnsignedByte();
        	long freeBytes = decoder.readUInt32();
            long totalBytes = decoder.readUInt32();
            return new StorageInfoCfgPacket(partitionId, freeBytes, totalBytes);
        } catch (Exception e) {
            log.error("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private final long freeBytes;
    private final int partitionId;
    private final long totalBytes;

    public long getFreeBytes() {
        return freeBytes;
    }

    public int getPartitionId() {
        return partitionId;
    }
    
    public long getTotalBytes() {
        return totalBytes;
    }
    
    @Override
    public String toString() {
        // Sizes are shown in units of 1,000,000 bytes using integer division, so 2,500,000 bytes
        // prints as 2 and anything under 1,000,000 as 0.
        return "BPartitionInfoCfgPacket [" + partitionId +" totalMb=" + totalBytes/1000000 +"freeMb=" + freeBytes/1000000 + "]";
    }
}
