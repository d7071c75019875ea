/*
 * Holds one integer id, fixed at construction, as a TargetValue.
 */
package com.lanteza.meter;

final class IdHolder extends TargetValue {

    private final int id;

    IdHolder(int id) {
        this.id = id;
    }
}
