package workout;

import blob.StdBlobCodec;
import blob.StdBlobRsp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The head unit's reply (opcode 13) to the display values the app sent for a workout.
 */
public final class DisplayValuesCodec {

    private DisplayValuesCodec() {
    }

    /** A standard blob reply. */
    public static class DisplayValuesPacket extends Packet {
        private final StdBlobRsp stdBlobRsp;

        public DisplayValuesPacket(Decoder decoder) {
            super(231);
            StdBlobRsp rsp = StdBlobCodec.decode(decoder);
            stdBlobRsp = rsp != null ? rsp : new StdBlobRsp(0, 0, 1, new byte[0]);
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "DisplayValuesPacket [" + stdBlobRsp + "]";
        }
    }
}
