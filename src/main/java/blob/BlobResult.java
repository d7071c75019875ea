package blob;

/**
 * What the receiver of a blob made of it; sent back to the device as the blob's result code.
 */
public enum BlobResult {
    OK(0),
    FAILED(1);

    private final int code;

    BlobResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return this == OK;
    }
}
