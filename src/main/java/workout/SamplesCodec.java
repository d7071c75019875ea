package workout;

import app.status.WorkoutSample;

import blob.Blob;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * A workout's samples (opcode 7): each packet a sequenced part whose bytes are whole samples,
 * each the time since the previous sample in ms, two bytes.
 */
public final class SamplesCodec {

    private SamplesCodec() {
    }

    public static class SampleState implements WorkoutSample {
        private final long timeMs;

        public SampleState(long timeMs) {
            this.timeMs = timeMs;
        }

        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "SampleState [" + timeMs + "]";
        }
    }

    /**
     * The samples after last, or null when the bytes are not whole samples. A partial transfer
     * resumes timeOffset seconds into the workout, which last already counts.
     */
    public static AbstractCollection<SampleState> decodeSamples(Blob blob, SampleState last, int timeOffset, boolean partial) {
        byte[] data = blob.getData();
        if (data.length % 2 != 0) {
            return null;
        }
        Decoder decoder = new Decoder(data);
        ArrayList<SampleState> samples = new ArrayList<>();
        long timeMs = last.getTimeMs();
        while (decoder.getRemaining() > 0) {
            timeMs += decoder.readUShort();
            samples.add(new SampleState(timeMs));
        }
        return samples;
    }

    public static class SamplesPacket extends Packet implements blob.Packet {
        private final int seq;
        private final boolean last;
        private final byte[] data;

        public SamplesPacket(Decoder decoder) {
            super(162);
            int seqByte = decoder.readUnsignedByte();
            seq = seqByte & 0x7F;
            last = (seqByte & 0x80) != 0;
            data = decoder.readRemainingBytes();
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
            return "SamplesPacket [seq=" + seq + (last ? " last" : "") + " " + data.length + " bytes]";
        }
    }
}
