package app.capability;

/**
 * One part of a device that has its own firmware or battery: a type code (for batteries the
 * sensor code, 1 for the system battery) and an index among parts of that type.
 */
public final class FirmwareType {

    public static final FirmwareType APPLICATION = new FirmwareType(0, 0);

    public static final FirmwareType BATTERY = new FirmwareType(1, 0);

    private final int type;

    private final int index;

    public FirmwareType(int type, int index) {
        this.type = type;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FirmwareType && ((FirmwareType) o).type == type && ((FirmwareType) o).index == index;
    }

    @Override
    public int hashCode() {
        return 31 * type + index;
    }

    @Override
    public String toString() {
        return "FirmwareType [" + type + "/" + index + "]";
    }
}
