package com.ralrevio.crux.plan;

/**
 * Values the app sets on a running plan. Codes are shared with native code.
 */
public enum CruxTriggerType {

    ACTIVE(0);

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
