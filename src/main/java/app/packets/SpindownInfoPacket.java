package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * The result of a trainer's spin down: the zero offset, the temperature and the spin down time.
 * Time and temperature both 0 mean the rider kept speeding up.
 */
public class SpindownInfoPacket extends Packet {

    private final int offset;

    private final float temperature;

    private final float time;

    public SpindownInfoPacket(int offset, float temperature, float time) {
        super(49);
        this.offset = offset;
        this.temperature = temperature;
        this.time = time;
    }

    public int getOffset() {
        return offset;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "SpindownInfoPacket [offset=" + offset + " temperature=" + temperature + " time=" + time + "]";
    }
}
