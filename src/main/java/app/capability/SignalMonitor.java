/*
 * Returns a timestamped signal reading whose quality is a SignalQuality. Each quality has a code
 * (0, 1, 2 or 255) that maps back to its constant, and isWorseThan ranks one quality against
 * another.
 */
package app.capability;

import app.log.LogHelper;

import android.util.SparseArray;

public interface SignalMonitor extends SensorMessages {
    enum SignalQuality {

        CRITICAL(0),

        LOW(1),

        GOOD(2),

        UNKNOWN(255);

        public static final SignalQuality VALUES[] = values();

        private final int code;

        SignalQuality(int code) {
            this.code = code;
        }

        private static SparseArray<SignalQuality> byCode = new SparseArray<>();

        static {
            for (SignalQuality e : VALUES) {

                // A duplicate code is only logged, not thrown; put then replaces the earlier entry
                // with the later constant.
                if (byCode.indexOfKey(e.code) >= 0) {
                    LogHelper.error("SignalQuality", "Non unique code " + e.code);
                }

                byCode.put(e.code, e);
            }
        }

        public static SignalQuality fromCode(int code) {
            return byCode.get(code);
        }

        /**
         * Returns true when this quality ranks above other in the order CRITICAL, LOW, GOOD, and
         * always for UNKNOWN. For example, GOOD.isWorseThan(LOW) is true, LOW.isWorseThan(UNKNOWN)
         * is false, and CRITICAL.isWorseThan(anything) is false.
         */
        public boolean isWorseThan(SignalQuality other) {
            switch (this) {
                case CRITICAL:
                    return false;
                case LOW:
                    return other == CRITICAL;
                case GOOD:
                    switch (other) {
                        case CRITICAL:
                        case LOW:
                            return true;
                    }
                    return false;
                case UNKNOWN:
                    return true;
            }
            return false;
        }
    }

    interface SignalReading extends Timestamped {
        SignalQuality getQuality();
    }
    SignalReading getReading();
}
