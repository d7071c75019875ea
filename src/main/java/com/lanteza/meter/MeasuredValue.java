/*
 * Holds a length value with its unit and a scaled flag, and formats it for display. Each setter
 * sets a changed flag, which stays set until setChanged clears it.
 */
package com.lanteza.meter;

final class MeasuredValue {
    private boolean changed;
    private boolean scaled;
    private LengthUnit unit;
    private double value;

    MeasuredValue(boolean scaled, double value, LengthUnit unit) {
        this.scaled = scaled;
        this.value = value;
        this.unit = unit;
        this.changed = false;
    }

    String formatValue() {
        return format(this.value);
    }

    String format(double value) {
        // When scaled, the value is multiplied by pi before unit conversion; for example, 10
        // becomes about 31.42.
        if (this.scaled) {
            value *= 3.141592653589793d;
        }
        double converted = AppUtils.convert(value, this.unit);
        return AppUtils.formatNumber(converted, this.unit, getDecimalPlaces(), true);
    }

    boolean isChanged() {
        return this.changed;
    }

    /**
     * Millimeters give 4, Inches 2 and every other unit 0. This is separate from getDecimalPlaces,
     * which is what format uses.
     */
    int getPrecision() {
        switch (this.unit) {
            case Millimeters:
                return 4;
            case Inches:
                return 2;
            default:
                return 0;
        }
    }

    void setChanged(boolean changed) {
        this.changed = changed;
    }

    int getDecimalPlaces() {
        // Only Inches formats with two decimals; every other unit uses 0 decimal places.
        switch (this.unit) {
            case Inches:
                return 2;
            default:
                return 0;
        }
    }

    void setScaled(boolean scaled) {
        this.scaled = scaled;
        this.changed = true;
    }

    void setUnit(LengthUnit unit) {
        this.unit = unit;
        this.changed = true;
    }

    void setValue(double value) {
        this.value = value;
        this.changed = true;
    }

    boolean isScaled() {
        return this.scaled;
    }

    LengthUnit getUnit() {
        return this.unit;
    }

    double getValue() {
        return this.value;
    }
}
