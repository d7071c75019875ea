package filepackets;

import blob.Blob;
import blob.BlobPart;

import com.ralrevio.common.codecs.Decoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a file query (opcode 2 of 0xE036), a standard blob with the query id as blob id.
 * Its body lists the files, each as: name length, name (UTF-8), size (uint32), time of last change
 * (uint32, seconds since 1970).
 */
public final class FileInfosCodec {

    public static final int OPCODE = 2;

    private FileInfosCodec() {
    }

    public static class FileInfosBlob extends BlobPart {
        public FileInfosBlob(Decoder decoder) {
            super(223, decoder);
        }
    }

    public static final class FileInfo {
        private final String name;
        private final long size;
        private final long modifiedSec;

        public FileInfo(String name, long size, long modifiedSec) {
            this.name = name;
            this.size = size;
            this.modifiedSec = modifiedSec;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public long getModifiedMs() {
            return modifiedSec * 1000L;
        }

        @Override
        public String toString() {
            return "FileInfo [" + name + " " + size + " bytes]";
        }
    }

    /** Null when an entry is cut short. */
    public static List<FileInfo> decode(Blob blob) {
        Decoder decoder = new Decoder(blob.getData());
        List<FileInfo> infos = new ArrayList<>();
        while (decoder.getRemaining() > 0) {
            int nameLength = decoder.readUnsignedByte();
            if (decoder.getRemaining() < nameLength + 8) {
                return null;
            }
            String name = new String(decoder.readBytes(nameLength), StandardCharsets.UTF_8);
            infos.add(new FileInfo(name, decoder.readUInt32(), decoder.readUInt32()));
        }
        return infos;
    }
}
