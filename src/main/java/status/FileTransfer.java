package status;

/**
 * A file transfer to or from the head unit: the file's path there, the kind of transfer and, for
 * the delta kinds, the offset the transfer starts from.
 */
public final class FileTransfer {

    public enum TransferType {
        PUSH, PUSH_DELTA, PULL, PULL_DELTA, TWO_WAY_MD5, DELETE
    }

    private final String fileName;
    private final TransferType transferType;
    private final long deltaOffset;

    public FileTransfer(String fileName, TransferType transferType, long deltaOffset) {
        this.fileName = fileName;
        this.transferType = transferType;
        this.deltaOffset = deltaOffset;
    }

    public String getFileName() {
        return fileName;
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public long getDeltaOffset() {
        return deltaOffset;
    }

    @Override
    public String toString() {
        return "FileTransfer [" + transferType + " " + fileName + (deltaOffset != 0 ? " offset=" + deltaOffset : "") + "]";
    }
}
