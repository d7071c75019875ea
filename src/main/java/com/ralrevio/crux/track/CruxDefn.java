package com.ralrevio.crux.track;

import com.ralrevio.crux.display.ICruxDefn;

/**
 * A field definition, as the native workout summary looks its values up.
 */
public final class CruxDefn implements ICruxDefn {

    private final CruxDefnType type;

    public CruxDefn(CruxDefnType type) {
        this.type = type;
    }

    /**
     * The definition packed into 32 bits for the native lookup: the code of its type.
     */
    public int encode32() {
        return type.getCode();
    }
}
