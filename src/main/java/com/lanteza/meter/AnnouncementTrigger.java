/*
 * Maps announcement triggers to integer codes and back. The static block fills a SparseArray so
 * that fromValue can turn a stored code into its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AnnouncementTrigger {
    Time(0), Distance(1), OnDemand(2), EndSplit(3), EndInterval(4), None(-1);

    private final int value;
    private static final SparseArray byValue = new SparseArray();

    static {
        for (AnnouncementTrigger e : EnumSet.allOf(AnnouncementTrigger.class)) {
            if (byValue.get(e.getValue()) == null) //Allow duplicates by keeping the first added ;)
                byValue.put(e.getValue(), e);
        }
    }

    AnnouncementTrigger(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code that has no constant, such as 7; -1 gives None.
     */
    static AnnouncementTrigger fromValue(int val) {
        return (AnnouncementTrigger) byValue.get(val);
    }

    int getValue() {
        return value;
    }
}
