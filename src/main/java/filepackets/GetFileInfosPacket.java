package filepackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The head unit's reply to a file query (opcode 1 of 0xE036): the query id and a status, 0 when
 * the file infos follow as a blob, 1 while the query is still running, anything else a failure.
 */
public final class GetFileInfosPacket {

    public static final int OPCODE = 1;

    private GetFileInfosPacket() {
    }

    public static class GetFileInfosRsp extends Packet {
        private final int queryId;
        private final int status;

        public GetFileInfosRsp(Decoder decoder) {
            super(222);
            queryId = decoder.readUnsignedByte();
            status = decoder.readUnsignedByte();
        }

        public int getQueryId() {
            return queryId;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "GetFileInfosRsp [query=" + queryId + " status=" + status + "]";
        }
    }
}
