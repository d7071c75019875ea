/*
 * Maps each reminder setting to a stored number and back. The number kept is not the minute count
 * in the name: Minutes5 holds 4, Hours1 holds 9, Minutes4 holds 10.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ReminderInterval {
    Off(0),
    Minutes1(1),
    Minutes2(2),
    Minutes3(3),
    Minutes5(4),
    Minutes10(5),
    Minutes15(6),
    Minutes20(7),
    Minutes30(8),
    Hours1(9),
    Minutes4(10),
    Minutes6(11),
    Minutes7(12),
    Minutes8(13),
    Minutes9(14),
    Minutes45(15);
    
    private static final SparseArray<ReminderInterval> valuesByMinutes = new SparseArray<ReminderInterval>();
    private final int minutes;
    
    static {
        for (ReminderInterval interval : EnumSet.allOf(ReminderInterval.class)) {
            // When two constants share a number, the first one declared stays mapped.
            if (valuesByMinutes.get(interval.getMinutes()) == null) {
                valuesByMinutes.put(interval.getMinutes(), interval);
            }
        }
    }
    
    private ReminderInterval(int minutes) {
        this.minutes = minutes;
    }
    
    /**
     * fromMinutes(10) gives Minutes4; a number with no constant gives null.
     */
    static ReminderInterval fromMinutes(int minutes) {
        return valuesByMinutes.get(minutes);
    }
    
    int getMinutes() {
        return this.minutes;
    }
}
