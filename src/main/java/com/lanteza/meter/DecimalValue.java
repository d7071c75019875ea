package com.lanteza.meter;

import java.math.BigDecimal;

/**
 * An axis tick at an exact decimal value, so that the axis can count the decimals its labels need.
 */
final class DecimalValue extends StyledLabel {
    private final BigDecimal value;

    DecimalValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    double measure() {
        return value.doubleValue();
    }

    BigDecimal decimalValue() {
        return value;
    }
}
