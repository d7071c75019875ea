package com.lanteza.meter;

/**
 * Whether the voice tells the runner to go faster or slower against a target: not at all, in
 * short, or in long messages. The code is stored in the announcements table.
 */
enum TargetMode {
    Off(0),
    Short(1),
    Long(2);

    private final int code;

    TargetMode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /** Unknown codes give Off. */
    static TargetMode fromCode(int code) {
        for (TargetMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return Off;
    }
}
