package com.lanteza.meter;

/** A start or stop in a run's stop detection, by the user or automatic. The code is stored. */
enum AutoEvent {
    Start(0),
    Stop(1),
    AutoStart(2),
    AutoStop(3);

    private final int code;

    AutoEvent(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    int getAction() {
        return code;
    }

    int getValue() {
        return code;
    }

    /** Unknown codes give Start. */
    static AutoEvent fromCode(int code) {
        for (AutoEvent event : values()) {
            if (event.code == code) {
                return event;
            }
        }
        return Start;
    }
}
