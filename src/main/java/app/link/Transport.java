/*
 * Names the transports a sensor link can use, each with an integer code that is checked for
 * uniqueness when the enum loads. It also gives each transport a display label and provides
 * predicates that group related transports.
 */
package app.link;

import android.util.SparseArray;

import app.log.LogHelper;

public enum Transport
{
    BTLE(0),
    ANT(1),
    GPS(2),
    SIM(3),
    INTERNAL(4),
    ANT_SHIMANO(5),
    ANT_PIONEER(6);

    public static final Transport[] all = values();

    private final static SparseArray byCode;
    static {
        byCode = new SparseArray();
        for(Transport transport : all) {
            if(byCode.indexOfKey(transport.code) >= 0) {
                // Unlike ConnectionState, a duplicate code here throws, which stops the enum from
                // loading.
                throw new AssertionError("Non unique code");
            }
            byCode.put(transport.code, transport);
        }
    }

    private final int code;

    Transport(int code) {

        this.code = code;
    }

    /**
     * Returns a fixed label per constant, and most labels match the constant name, but ANT_PIONEER
     * maps to "PIONEER". The default branch is reached only if a constant is added without a case
     * here.
     */
    public String getDisplayName() {

        switch(this) {
            case ANT:
                return "ANT";
            case BTLE:
                return "BTLE";
            case GPS:
                return "GPS";
            case SIM:
                return "SIM";
            case INTERNAL:
                return "INTERNAL";
            case ANT_SHIMANO:
                return "ANT_SHIMANO";
            case ANT_PIONEER:
                return "PIONEER";
            default:
                LogHelper.assertFailed(this);
                return "UNKNOWN_" + this;
        }
    }

    public boolean isAnt() {

        // Counts both vendor-specific ANT variants as ANT, so isAnt is true for ANT_SHIMANO and
        // ANT_PIONEER; use isAntShimano to tell one of them apart.
        return this == ANT || this == ANT_SHIMANO || this == ANT_PIONEER;
    }

    public boolean isAntShimano() {

        return this == ANT_SHIMANO;
    }

    public boolean isBtle() {

        return this == BTLE;
    }

    public boolean isSim() {

        return this == SIM;
    }
}
