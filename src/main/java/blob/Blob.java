package blob;

/**
 * The bytes of a blob once all its parts arrived.
 */
public final class Blob {

    private final int id;
    private final byte[] data;

    public Blob(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Blob [id=" + id + " " + data.length + " bytes]";
    }
}
