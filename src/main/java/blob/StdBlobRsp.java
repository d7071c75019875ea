/*
 * Holds one blob reply's id, part count, flags and body, and reads success and the flag text from
 * the flags through BlobFlags.
 */
package blob;

/**
 * A standard blob reply: the blob id, the number of parts, the flags and the body.
 */
public class StdBlobRsp {

    private final int id;
    private final int count;
    private final int flags;
    private final byte[] bytes;

    public StdBlobRsp(int id, int count, int flags, byte[] bytes) {
        this.id = id;
        this.count = count;
        this.flags = flags;
        // The array is kept as passed, not copied, so getBytes returns the same array the caller
        // supplied.
        this.bytes = bytes;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getFlags() {
        return flags;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean isSuccess() {
        return BlobFlags.isSuccess(flags);
    }

    @Override
    public String toString() {
        // Only the body's length is printed; a null body makes this throw NullPointerException.
        return "StdBlobRsp [id=" + id + " count=" + count + " " + BlobFlags.describe(flags) + " " + bytes.length
                + " bytes]";
    }
}
