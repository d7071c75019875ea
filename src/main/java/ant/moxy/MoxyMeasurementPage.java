package ant.moxy;

import com.dsi.ant.message.MessageUtils;

import java.util.EnumSet;
import java.util.Set;

/**
 * Page 1, muscle oxygen data: total hemoglobin concentration (12 bits of 0.01 g/dl at byte 4)
 * and current saturated hemoglobin (10 bits of 0.1 % from byte 6 bit 6). The top two codes of
 * each field mark ambient light too high and an invalid reading.
 */
public class MoxyMeasurementPage extends MoxyDataPage {

    public enum Validity {
        VALID, AMBIENT_LIGHT_TOO_HIGH, INVALID
    }

    public enum MoxyFlag {
        /** The sensor asks for the time, in byte 2 bit 0. */
        UTC_TIME_REQUIRED
    }

    private final Set<MoxyFlag> flags = EnumSet.noneOf(MoxyFlag.class);
    private final int hemoglobinRaw;
    private final int saturationRaw;

    MoxyMeasurementPage(byte[] page) {
        super(MoxyPageType.MEASUREMENT);
        if ((page[2] & 0x01) != 0) {
            flags.add(MoxyFlag.UTC_TIME_REQUIRED);
        }
        hemoglobinRaw = (int) MessageUtils.k(page, 4, 2) & 0x0FFF;
        saturationRaw = (int) (MessageUtils.k(page, 6, 2) >> 6) & 0x03FF;
    }

    private static Validity validity(int raw, int max) {
        if (raw == max) return Validity.INVALID;
        if (raw == max - 1) return Validity.AMBIENT_LIGHT_TOO_HIGH;
        return Validity.VALID;
    }

    public Set<MoxyFlag> getFlags() {
        return flags;
    }

    public Validity getFirstValidity() {
        return validity(hemoglobinRaw, 0x0FFF);
    }

    /** Total hemoglobin concentration in g/dl, null unless valid. */
    public Double getFirstValue() {
        return getFirstValidity() == Validity.VALID ? hemoglobinRaw / 100.0 : null;
    }

    public Validity getSecondValidity() {
        return validity(saturationRaw, 0x03FF);
    }

    /** Saturated hemoglobin in percent, null unless valid. */
    public Double getSecondValue() {
        return getSecondValidity() == Validity.VALID ? saturationRaw / 10.0 : null;
    }

    @Override
    public String toString() {
        return "MoxyMeasurementPage [tHb=" + getFirstValue() + " " + getFirstValidity() + " SmO2="
                + getSecondValue() + " " + getSecondValidity() + " " + flags + "]";
    }
}
