package filepackets;

import android.os.SystemClock;

import app.log.LogHelper;

import blob.StdBlobCodec;

import status.EndReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a file as standard blobs of up to 128 packets each, with the transfer index as blob id.
 * run() reads the file from the offset (from the start when it overwrites), hands every packet to
 * onPacket and calls onComplete once at the end. It blocks, so it runs on a worker thread.
 */
public abstract class FileEncoder {

    private final String tag;
    private final int id;
    private final File file;
    private final int maxPacketSize;
    private final long offset;
    private final int opcode;
    private final long totalBytes;
    private volatile long sentBytes;
    private volatile long startMs;

    /**
     * @param opcode the opcode that starts each packet
     */
    protected FileEncoder(String tag, int id, File file, long maxPacketSize, long offset, int opcode,
                          boolean overwrite) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.tag = tag;
        this.id = id;
        this.file = file;
        this.maxPacketSize = (int) maxPacketSize;
        this.offset = overwrite ? 0 : Math.min(offset, file.length());
        this.opcode = opcode;
        this.totalBytes = file.length() - this.offset;
    }

    /** Called once, with an EndReason. */
    protected abstract void onComplete(int endReason);

    /**
     * @param seq   the packet's sequence number within its blob
     * @param bytes the file bytes sent before this packet
     */
    protected abstract void onPacket(byte[] packet, int seq, int bytes);

    public int getId() {
        return id;
    }

    public void run() {
        startMs = SystemClock.elapsedRealtime();
        int chunk = maxPacketSize - 3;
        byte[] buffer = new byte[chunk * 128];
        int reason = EndReason.COMPLETE;
        try (InputStream in = new FileInputStream(file)) {
            long skip = offset;
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    throw new IOException("cannot skip to " + offset);
                }
                skip -= skipped;
            }
            // An empty file still goes out as one empty blob.
            boolean first = true;
            int n;
            while ((n = readFully(in, buffer)) > 0 || first) {
                first = false;
                List<byte[]> packets = StdBlobCodec.encode(opcode, id, Arrays.copyOf(buffer, n), maxPacketSize);
                for (byte[] packet : packets) {
                    if (Thread.interrupted()) {
                        onComplete(EndReason.INTERRUPTED);
                        return;
                    }
                    onPacket(packet, packet[2] & 0x7F, (int) sentBytes);
                    sentBytes += packet.length - 3;
                }
            }
        } catch (IOException e) {
            LogHelper.error3(tag, "run", file, e.getMessage());
            reason = EndReason.READ_FAILED;
        }
        onComplete(reason);
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int read = in.read(buffer, n, buffer.length - n);
            if (read < 0) {
                break;
            }
            n += read;
        }
        return n;
    }

    /** 0 to 100. */
    public int getProgress() {
        return totalBytes > 0 ? (int) (sentBytes * 100 / totalBytes) : 100;
    }

    /** Bytes per second since run() started; 0 before any time has passed. */
    public int getAverageBps() {
        long ms = SystemClock.elapsedRealtime() - startMs;
        return ms > 0 ? (int) (sentBytes * 1000 / ms) : 0;
    }

    /** -1 while the rate is unknown. */
    public int getRemainingSeconds() {
        int bps = getAverageBps();
        return bps > 0 ? (int) ((totalBytes - sentBytes) / bps) : -1;
    }

    @Override
    public String toString() {
        return tag + " [id=" + id + " " + sentBytes + "/" + totalBytes + "]";
    }
}
