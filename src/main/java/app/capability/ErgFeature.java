/*
 * Enumerates erg features with integer codes and resolves a code back to its constant through a
 * table built when the class loads.
 */
package app.capability;

import android.util.SparseArray;

public enum ErgFeature {

    CONSUME_ANT_CADENCE(1),
    REGULATE_POWER_FROM_ANT(2),
    ERG_MODE_SPEED_SIMULATION(3),
    SIMULATE_SPEED_FROM_DOWNHILL(4),
    POWER_FROM_STRAIN_GAUGE(5),
    ERG_MODE_POWER_SMOOTHING(6);

    public static final ErgFeature[] VALUES = values();

    private final int code;

    ErgFeature(int code) {
        this.code = code;
    }

    private static SparseArray<ErgFeature> byCode
            = new SparseArray<>();

    static {

        for (ErgFeature e : VALUES) {

            // If two constants share a code, loading the class fails with an AssertionError, so
            // each new code must be distinct.
            if (byCode.indexOfKey(e.code) >= 0) {
                throw new AssertionError("Non unique code " + e.code);
            }

            byCode.put(e.code, e);
        }
    }

    public static ErgFeature fromCode(int code) {
        return byCode.get(code);
    }

}
