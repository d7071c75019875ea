package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A device's product id and hardware version, read through its firmware update control point:
 * the request is the opcode alone, the answer the opcode, the product id (uint16, -1 when the
 * device has none) and the hardware version (uint8).
 */
public class ProductInfoPacket extends Packet {

    public static final int OPCODE = 0x0B;

    private final int productId;

    private final int hardwareVersion;

    public ProductInfoPacket(int productId, int hardwareVersion) {
        super(15);
        this.productId = productId;
        this.hardwareVersion = hardwareVersion;
    }

    public static byte[] getProductInfoRequestBytes() {
        return new byte[]{OPCODE};
    }

    /**
     * @param decoder positioned after the opcode
     */
    public static ProductInfoPacket decode(Decoder decoder) {
        int productId = decoder.readUShort();
        return new ProductInfoPacket(productId == 0xFFFF ? -1 : productId, decoder.readUnsignedByte());
    }

    public int getProductId() {
        return productId;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    public String toString() {
        return "ProductInfoPacket [productId=" + productId + " hardwareVersion=" + hardwareVersion + "]";
    }
}
