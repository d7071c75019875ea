package status;

/**
 * The state of a file transfer: bytes moved so far out of the total, and the time it has taken.
 */
public final class TransferSummary {

    private final long bytes;
    private final long totalBytes;
    private final long durationMs;

    public TransferSummary(long bytes, long totalBytes, long durationMs) {
        this.bytes = bytes;
        this.totalBytes = totalBytes;
        this.durationMs = durationMs;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /** 0 to 100; 100 for an empty file. */
    public int getProgress() {
        return totalBytes > 0 ? (int) (bytes * 100 / totalBytes) : 100;
    }

    @Override
    public String toString() {
        return "TransferSummary [" + bytes + "/" + totalBytes + " bytes " + durationMs + "ms]";
    }
}
