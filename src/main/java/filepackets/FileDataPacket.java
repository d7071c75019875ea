package filepackets;

import blob.BlobPart;
import blob.StdBlobRsp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * File contents on the file characteristic (0xE036). Both sides send a file as standard blobs
 * under opcode 5, the blob id being the transfer index; the receiver answers each blob with a
 * standard blob reply under opcode 6.
 */
public final class FileDataPacket {

    public static final int OPCODE = 5;
    public static final int RSP_OPCODE = 6;

    private FileDataPacket() {
    }

    public static class FileDataBlob extends BlobPart {
        public FileDataBlob(Decoder decoder) {
            super(227, decoder);
        }
    }

    public static class FileDataRsp extends Packet {
        private final StdBlobRsp blobRsp;

        public FileDataRsp(StdBlobRsp blobRsp) {
            super(306);
            this.blobRsp = blobRsp;
        }

        public StdBlobRsp getBlobRsp() {
            return blobRsp;
        }

        @Override
        public String toString() {
            return "FileDataRsp [" + blobRsp + "]";
        }
    }
}
