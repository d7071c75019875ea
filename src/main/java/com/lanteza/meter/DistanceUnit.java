package com.lanteza.meter;

/**
 * The unit distances are shown in. AppSetting stands for the app-wide setting
 * (AppUtils.distanceUnit); None is a series without a distance scale.
 */
enum DistanceUnit {
    None(-1),
    Kilometers(0),
    Miles(1),
    NauticalMiles(2),
    AppSetting(3);

    private final int code;

    DistanceUnit(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    int getId() {
        return code;
    }

    /** Unknown codes give Kilometers. */
    static DistanceUnit fromCode(int code) {
        for (DistanceUnit unit : values()) {
            if (unit.code == code) {
                return unit;
            }
        }
        return Kilometers;
    }

    static DistanceUnit fromId(int id) {
        return fromCode(id);
    }
}
