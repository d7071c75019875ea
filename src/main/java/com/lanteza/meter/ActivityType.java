/*
 * Lists activity kinds, each carrying an integer code, and fills a code-to-constant table once
 * when the enum class is initialised.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityType {
    Run(0),
    Walk(1),
    Cycle(2),
    Run5K(3),
    Unknown(-1);
    
    private static final SparseArray byCode = new SparseArray();
    private final int code;

    static {
        for (ActivityType s : EnumSet.allOf(ActivityType.class)) {
            // A repeated code keeps its first constant.
            if (byCode.get(s.getCode()) == null) {
                byCode.put(s.getCode(), s);
            }
        }
    }

    ActivityType(int code) {
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }
}
