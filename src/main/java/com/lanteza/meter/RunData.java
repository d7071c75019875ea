/*
 * Gives a slot a value equal to the current time plus 5 while the slot is the active activity of a
 * non-demo run, and -1 otherwise; refresh recomputes it. For example, an active slot at time 1000
 * gets 1005.
 */
package com.lanteza.meter;

abstract class RunData {
    final int slot;
    private final int offset;
    private double value;

    RunData(int slot) {
        // getOffsetValue therefore always returns 0.
        this.offset = 0;
        this.slot = slot;
        recompute();
    }

    private void recompute() {
        value = isActive(slot) ? Timestamp.currentTime() + 5D : -1D;
    }

    double getValue() {
        return value;
    }

    int getSlot() {
        return slot;
    }

    int getOffsetValue() {
        return offset;
    }

    boolean isActive(int slot) {
        return RunModel.getActiveActivityId() == slot && !RunModel.isDemoRun();
    }

    boolean refresh() {
        recompute();
        return true;
    }
}
