/*
 * Gives each activity moment a fixed integer code and maps codes back to constants; the static
 * block indexes every constant by code once at class load, so fromCode is one SparseArray lookup
 * and yields null for a code no constant has.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/** Moments during an activity, each with a numeric code.
 */
enum ActivityContext {

    OnStart(0),
    OnStop(1),
    OnContinue(2),
    OnDone(3),
    AtTimeInterval(4),
    AtDistanceInterval(5),
    EndSplit(6),
    EndInterval(7),
    Unknown(-1);

    static private final SparseArray valuesByCode = new SparseArray();

    static {

        for (final ActivityContext context : EnumSet.allOf(ActivityContext.class)) {
            if (valuesByCode.get(context.getCode()) == null) {

                valuesByCode.put(context.getCode(), context);
            }
        }
    }
    private final int code;

    ActivityContext(final int code) {

        this.code = code;
    }

    static ActivityContext fromCode(final int code) {

        return ((ActivityContext) valuesByCode.get(code));
    }

    int getCode() {
        return(code);
    }
}
