package temperature;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A reading of the environmental characteristic (0xE00B): the air pressure in pascals and the
 * temperature in degrees Celsius, each absent when the device did not send it. On the wire a flags
 * byte (bit 0 pressure, bit 1 temperature) is followed by the pressure as uint32 in 0.1 Pa and
 * the temperature as sint16 in 0.01 degrees, as in the Environmental Sensing service.
 */
public class TemperaturePacket extends Packet {

    private final Double pressurePa;
    private final Double temperatureC;

    public TemperaturePacket(long timeMs, long uptime, Double pressurePa, Double temperatureC) {
        super(144, timeMs, uptime);
        this.pressurePa = pressurePa;
        this.temperatureC = temperatureC;
    }

    private TemperaturePacket(Double pressurePa, Double temperatureC) {
        super(144);
        this.pressurePa = pressurePa;
        this.temperatureC = temperatureC;
    }

    public static TemperaturePacket decode(Decoder decoder) {
        int flags = decoder.readUnsignedByte();
        Double pressure = (flags & 1) != 0 ? decoder.readUInt32() / 10.0 : null;
        Double temperature = (flags & 2) != 0 ? decoder.readShort() / 100.0 : null;
        return new TemperaturePacket(pressure, temperature);
    }

    /** The pressure in pascals, or null. */
    public Double getValue() {
        return pressurePa;
    }

    public Double getTemperature() {
        return temperatureC;
    }

    @Override
    public String toString() {
        return "TemperaturePacket [pressurePa=" + pressurePa + " temperatureC=" + temperatureC + "]";
    }
}
