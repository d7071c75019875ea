package com.lanteza.meter;

/** The user's sex, as the settings and heart rate zones use it. The code is stored. */
enum UserProfile {
    NotSet(0),
    Male(1),
    Female(2),
    Other(3);

    private final int code;

    UserProfile(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    int getId() {
        return code;
    }

    boolean isMale() {
        return this == Male;
    }

    /** Unknown codes give NotSet. */
    static UserProfile fromCode(int code) {
        for (UserProfile profile : values()) {
            if (profile.code == code) {
                return profile;
            }
        }
        return NotSet;
    }

    static UserProfile fromId(int id) {
        return fromCode(id);
    }
}
