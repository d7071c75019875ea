/*
 * Wraps a model number as text and passes 43 to Packet. All three constructors funnel into the
 * string one.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {

    private final String modelNumber;

    public ModelNumberPacket(String modelNumber) {
        super(43);
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
    }

    /**
     * A numeric model such as 12 is stored as "12", so getModelNumber always returns text.
     */
    public ModelNumberPacket(int modelNumber) {
        this(String.valueOf(modelNumber));
    }

    public ModelNumberPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }
}
