package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.log.TagLogger;

public abstract class GzipUtil {

    private static final TagLogger log = new TagLogger("GZipHelper");

    /**
     * Compreses the array of bytes passed in.
     *
     * The compressed data is in a packet form with the first 4 bytes in LE format storing the uncompressed
     * size of the data.
     *
     * @throws IOException if compression fails.
     * @param data the data to compress.
     * @return the compressed bytes.
     */
    @SuppressWarnings("ConstantConditions")
    public static byte[] compress(byte[] data) throws IOException {

        // A 4-byte little-endian header holds the uncompressed length, so 1000 bytes gives E8 03
        // 00 00.
        byte[] totalBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array();

        // This sets the initial capacity only; the buffer grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        GZIPOutputStream gzip = new GZIPOutputStream(os);
        gzip.write(data);
        // Closing finishes the deflater and writes the gzip trailer. Reading os before this would
        // give a truncated stream.
        gzip.close();
        os.close();

        // The result is the header followed by the gzip stream.
        byte[] result = new byte[os.toByteArray().length + 4];
        System.arraycopy(totalBytes, 0, result, 0, 4);
        System.arraycopy(os.toByteArray(),0,result,4,os.toByteArray().length);

        return result;
    }

    /**
     * Compresses the passed byte array returning the resulting compressed bytes or a  default value
     * if the compression operation fails for whatever reason.
     *
     * @param data the data to compress
     * @param defaultValue default value to return if the operation fails.
     * @return the compressed bytes or the default value if the ops fails.
     */
    public static byte[] compressOrDefault(byte[] data, byte[] defaultValue) {
        // Any IOException is logged and defaultValue is returned as passed.
        try {
            return compress(data);
        } catch (IOException e) {
            log.error("compress IOException", e);
            e.printStackTrace();
            return defaultValue;
        }
    }
    /**
     * Decompress the expaded array of bytes.
     *
     * Assumes the first 4 bytes are LE format pointing the the length of the compressed data
     * if uncompressed.
     *
     * @throws IOException if th edata is not of the expected form. Must be more than 4 bytes.
     *
     * @param data the compressed data with the first 4 bytes specifying the uncompressed byte length in
     *             LE format uint32.
     *
     * @return the decompressed data
     */
    @SuppressWarnings("ConstantConditions")
    public static byte[] decompress(byte[] data) throws IOException {
        // With 4 bytes or fewer there is no gzip data. This check also keeps the GZIPInputStream
        // buffer size below at least 1, which it requires.
        if (data.length <= 4) throw new IOException("decompress Must be >4 bytes");

        // The length header is skipped and never compared with the output. The output size comes
        // from the gzip stream alone.
        ByteArrayInputStream bis = new ByteArrayInputStream(data, 4, data.length - 4);
        GZIPInputStream gis = new GZIPInputStream(bis, (data.length - 4));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

        int a = 0;
        // Reads one byte at a time until end of stream. Corrupt input surfaces as an IOException
        // from the gzip stream.
        while (a != -1) {
            a = gis.read();
            if (a != -1) baos.write((byte) a);
        }
        } finally {
            gis.close();
        }
        baos.close();
        return baos.toByteArray();
    }

}
