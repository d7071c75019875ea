package app.crux.fecpackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment page 16, general data: equipment type, elapsed time (0.25 s ticks, rolling
 * over at 64 s), distance (whole meters, rolling over at 256) and speed (0.001 m/s, 0xFFFF when
 * not known).
 */
public class FecStatusPacket extends Packet {

    /**
     * What the equipment is, from the type in the page's second byte.
     */
    public static final class Capabilities {

        private static final int TYPE_TRAINER = 25;

        private final int equipmentType;

        Capabilities(int equipmentType) {
            this.equipmentType = equipmentType;
        }

        public boolean isTrainerSupported() {
            return equipmentType == TYPE_TRAINER;
        }

        @Override
        public String toString() {
            return "Capabilities [equipmentType=" + equipmentType + "]";
        }
    }

    private final Capabilities capabilities;

    private final int elapsedTicks;

    private final int distanceCounter;

    private final Double speed;

    /**
     * @param decoder positioned at the page number
     */
    public FecStatusPacket(Decoder decoder) {
        super(0xEB);
        decoder.readUnsignedByte();
        capabilities = new Capabilities(decoder.readUnsignedByte() & 0x1F);
        elapsedTicks = decoder.readUnsignedByte();
        distanceCounter = decoder.readUnsignedByte();
        int rawSpeed = decoder.readUShort();
        speed = rawSpeed == 0xFFFF ? null : rawSpeed / 1000.0;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public int getElapsedTicks() {
        return elapsedTicks;
    }

    public int getDistanceCounter() {
        return distanceCounter;
    }

    /**
     * Meters per second, null when the equipment does not know it.
     */
    public Double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return "FecStatusPacket [" + capabilities + " ticks=" + elapsedTicks + " distance=" + distanceCounter
                + " speed=" + speed + "]";
    }
}
