/*
 * An immutable dimensionless double. toString prints the bare number, and with no equals defined,
 * instances compare by identity.
 */
package app.units;

/**
 * A plain multiplier without a unit.
 */
public final class Factor {

    private final double value;

    private Factor(double value) {
        this.value = value;
    }

    public static Factor of(double value) {
        return new Factor(value);
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
