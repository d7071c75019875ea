package filepackets;

import blob.StdBlobCodec;
import blob.StdBlobRsp;

import com.ralrevio.connector.packets.Packet;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Starts a file transfer (opcode 3 of 0xE036). The request is a standard blob with the transfer
 * index as blob id and the body: operation, flags (bit 0 overwrite), offset (uint32), path (UTF-8).
 * The reply is a standard blob reply whose body starts with the result.
 */
public final class StartTransferPacket {

    public static final int OPCODE = 3;

    public enum Operation {
        NONE, PULL, PUSH, DELETE
    }

    public enum Result {
        SUCCESS, BUSY, OFFSET_AT_END, NOT_FOUND, FAILED;

        /** Null for an unknown code. */
        public static Result fromCode(int code) {
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }

    private StartTransferPacket() {
    }

    /** The request in packets of at most maxPacketSize bytes. */
    public static List<byte[]> build(int index, String path, long offset, Operation operation, boolean overwrite,
                                     int maxPacketSize) {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[6 + name.length];
        body[0] = (byte) operation.ordinal();
        body[1] = (byte) (overwrite ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            body[2 + i] = (byte) (offset >> (8 * i));
        }
        System.arraycopy(name, 0, body, 6, name.length);
        return StdBlobCodec.encode(OPCODE, index, body, maxPacketSize);
    }

    public static class StartTransferRsp extends Packet {
        private final StdBlobRsp blobRsp;

        public StartTransferRsp(StdBlobRsp blobRsp) {
            super(225);
            this.blobRsp = blobRsp;
        }

        public StdBlobRsp getBlobRsp() {
            return blobRsp;
        }

        /** Null when the reply has no body or an unknown result. */
        public Result getResult() {
            byte[] body = blobRsp.getBytes();
            return body.length > 0 ? Result.fromCode(body[0] & 0xFF) : null;
        }

        @Override
        public String toString() {
            return "StartTransferRsp [" + blobRsp + " " + getResult() + "]";
        }
    }
}
