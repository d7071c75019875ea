package notif;

import blob.Blob;
import blob.StdBlobCodec;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Events the head unit raises about notifications (opcode 2 of 0xE022), sent as standard blobs
 * whose body is the event type followed by its data.
 */
public final class NotifEventCodec {

    private NotifEventCodec() {
    }

    /** Null for an empty blob. */
    public static NotifEventMessage decode(Blob blob) {
        byte[] data = blob.getData();
        if (data.length == 0) {
            return null;
        }
        return new NotifEventMessage(data[0] & 0xFF);
    }

    public static class NotifEventMessage {
        private final int eventType;

        NotifEventMessage(int eventType) {
            this.eventType = eventType;
        }

        /** 1 cancels an emergency call. */
        public int getEventType() {
            return eventType;
        }

        @Override
        public String toString() {
            return "NotifEventMessage [" + eventType + "]";
        }
    }

    /** A part of an event blob: blob id, sequence byte (top bit marks the last part), bytes. */
    public static class NotifEventPacket extends Packet implements StdBlobCodec.Part {
        private final int blobId;
        private final int seq;
        private final boolean last;
        private final byte[] data;

        public NotifEventPacket(Decoder decoder) {
            super(314);
            blobId = decoder.readUnsignedByte();
            int seqByte = decoder.readUnsignedByte();
            seq = seqByte & 0x7F;
            last = (seqByte & 0x80) != 0;
            data = decoder.readRemainingBytes();
        }

        @Override
        public int getBlobId() {
            return blobId;
        }

        @Override
        public Integer getSeq() {
            return seq;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public boolean isLast() {
            return last;
        }

        @Override
        public int getSize() {
            return data.length;
        }

        @Override
        public String toString() {
            return "NotifEventPacket [blob=" + blobId + " seq=" + seq + (last ? " last" : "") + "]";
        }
    }
}
