/*
 * Decodes the head unit's reply to a FIT transfer start into an immutable packet holding a status,
 * a transfer id and two uint32 values that may be missing.
 */
package fit;

import app.status.FitStartStatus;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Reply to starting a FIT transfer (opcode 1 of 0xE027): status, transfer id, the bytes the
 * head unit will send and the offset it starts from.
 */
public final class StartFitTransferPackets {

    private StartFitTransferPackets() {
    }

    public static class StartFitTransferResponse extends Packet {

        private final FitStartStatus status;
        private final int transferId;
        private final long bytesReceived;
        private final long offset;

        public StartFitTransferResponse(Decoder decoder) {
            super(214);
            status = FitStartStatus.fromCode(decoder.readUnsignedByte());
            transferId = decoder.readUnsignedByte();
            // The two trailing uint32 fields are optional, and each is read only when four bytes
            // remain, otherwise 0. A two-byte reply gives 0 for both, and a six-byte reply sets
            // only bytesReceived.
            bytesReceived = decoder.getRemaining() >= 4 ? decoder.readUInt32() : 0;
            offset = decoder.getRemaining() >= 4 ? decoder.readUInt32() : 0;
        }

        public FitStartStatus getStatus() {
            return status;
        }

        public int getTransferId() {
            return transferId;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public long getOffset() {
            return offset;
        }

        @Override
        public String toString() {
            return "StartFitTransferResponse [" + status + " id=" + transferId + " bytes=" + bytesReceived
                    + " offset=" + offset + "]";
        }
    }
}
