/*
 * Page kinds with fixed integer codes from 1000 to 1011. The static block fills a SparseArray that
 * maps each code to its constant, so fromCode() is a single lookup.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum StopwatchPageType {


    None(1000),

    CurrentSplit(1001),

    PreviousSplit(1002),

    TrailingSplit(1003),

    CurrentInterval(1004),

    PreviousInterval(1005),

    Competitors(1006),

    Odometer(1007),

    Link(1008),

    PeakPower(1009),

    Labs(1010),

    AveragePower(1011);


    private final int code;

    private static final SparseArray codeLookup = new SparseArray();


    static {

        // Populate the lookup array

        EnumSet<StopwatchPageType> allTypes = EnumSet.allOf(StopwatchPageType.class);

        // EnumSet iterates in declaration order, so if two constants shared a code the earlier one
        // would be kept. The shown codes are all distinct.
        for (final StopwatchPageType instance: allTypes) {

            // Keep the first type registered for a code

            if (codeLookup.get(instance.getCode()) == null) {

                codeLookup.put(instance.getCode(), instance);
            }

        }

    }

    StopwatchPageType(int code) {


        this.code = code;
    }

    /**
     * Returns null for a code with no constant, such as 999; fromCode(1004) gives CurrentInterval.
     */
    static StopwatchPageType fromCode(int code) {


        return (StopwatchPageType) codeLookup.get(code);

    }


    int getCode() {

        return code;
    }
}
