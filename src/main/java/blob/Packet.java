package blob;

/**
 * One part of a blob as it arrives: its sequence number, its bytes and whether it ends the blob.
 */
public interface Packet {

    /** The sequence number, counting from 0 within its blob; null when the part carries none. */
    Integer getSeq();

    byte[] getData();

    boolean isLast();

    int getSize();
}
