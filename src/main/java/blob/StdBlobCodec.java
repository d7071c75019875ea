package blob;

import app.log.LogHelper;
import app.time.TimeUtils;

import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assembles standard blobs, several at a time, each from its parts in sequence, and hands each
 * complete blob to onBlob. A blob with a part out of sequence fails; one that gets no part for
 * 10 s is dropped when the next part of any blob arrives.
 */
public abstract class StdBlobCodec {

    /** A part of a standard blob, which names its blob. */
    public interface Part extends Packet {
        int getBlobId();
    }

    private static final long TIMEOUT_MS = 10000L;

    private static final class Assembly {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int nextSeq;
        long lastPartMs;
    }

    private final Map<Integer, Assembly> assemblies = new HashMap<>();

    protected abstract String getLogTag();

    /** @param psn the sequence number of the blob's last part */
    protected abstract BlobResult onBlob(int blobId, int psn, Blob blob);

    protected void onComplete(int blobId, int size, BlobResult result) {
        LogHelper.verboseOrError3(getLogTag(), result.isSuccess(), "onComplete", blobId, result);
    }

    protected void onTimeout(int blobId) {
        LogHelper.warn2(getLogTag(), "onTimeout", blobId);
    }

    public void receive(Part part) {
        int blobId = part.getBlobId();
        long now = TimeUtils.nowMs();
        Assembly assembly;
        synchronized (assemblies) {
            for (Iterator<Map.Entry<Integer, Assembly>> it = assemblies.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, Assembly> entry = it.next();
                if (now - entry.getValue().lastPartMs > TIMEOUT_MS) {
                    it.remove();
                    onTimeout(entry.getKey());
                }
            }
            assembly = assemblies.get(blobId);
            if (assembly == null) {
                assembly = new Assembly();
                assemblies.put(blobId, assembly);
            }
            Integer seq = part.getSeq();
            if (seq != null && seq != assembly.nextSeq) {
                LogHelper.error4(getLogTag(), "receive out of sequence", blobId, assembly.nextSeq, seq);
                assemblies.remove(blobId);
                onComplete(blobId, assembly.bytes.size(), BlobResult.FAILED);
                return;
            }
            assembly.nextSeq++;
            assembly.lastPartMs = now;
            assembly.bytes.write(part.getData(), 0, part.getSize());
            if (!part.isLast()) {
                return;
            }
            assemblies.remove(blobId);
        }
        byte[] data = assembly.bytes.toByteArray();
        BlobResult result = onBlob(blobId, assembly.nextSeq - 1, new Blob(blobId, data));
        onComplete(blobId, data.length, result);
    }

    /**
     * Splits a blob into parts of at most maxPacketSize bytes: opcode, blob id, sequence byte (the
     * top bit marks the last part), then the bytes. An empty body gives one empty last part. The
     * sequence counts to 127, so a blob holds at most 128 parts.
     */
    public static List<byte[]> encode(int opcode, int blobId, byte[] body, int maxPacketSize) {
        int chunk = maxPacketSize - 3;
        if (chunk <= 0) {
            throw new IllegalArgumentException("maxPacketSize too small " + maxPacketSize);
        }
        int count = Math.max(1, (body.length + chunk - 1) / chunk);
        if (count > 128) {
            throw new IllegalArgumentException("blob too large " + body.length);
        }
        List<byte[]> parts = new ArrayList<>(count);
        for (int seq = 0; seq < count; seq++) {
            int from = seq * chunk;
            int len = Math.min(chunk, body.length - from);
            byte[] part = new byte[3 + len];
            part[0] = (byte) opcode;
            part[1] = (byte) blobId;
            part[2] = (byte) (seq == count - 1 ? seq | 0x80 : seq);
            System.arraycopy(body, from, part, 3, len);
            parts.add(part);
        }
        return parts;
    }

    /** A standard blob reply: id, part count, flags, then the body. Null when it is too short. */
    public static StdBlobRsp decode(Decoder decoder) {
        if (decoder.getRemaining() < 3) {
            return null;
        }
        int id = decoder.readUnsignedByte();
        int count = decoder.readUnsignedByte();
        int flags = decoder.readUnsignedByte();
        return new StdBlobRsp(id, count, flags, decoder.readRemainingBytes());
    }
}
