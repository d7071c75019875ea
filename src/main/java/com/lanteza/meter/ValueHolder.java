/*
 * Stores one int, fixed at construction, as a kind of TargetValue.
 */
package com.lanteza.meter;

final class ValueHolder extends TargetValue {

    private final int value;

    ValueHolder(int value) {
        this.value = value;
    }

}
