/*
 * Represents a constraint-check result as a closed set of cases: the private constructor lets only
 * the nested classes extend it. Met is one shared instance, while ConstraintsNotMet carries an int
 * reason and compares by value.
 */
package jobs;

public abstract class Outcome {

    private Outcome() {}

    /**
     * The constraints are met.
     */
    public static final class Met extends Outcome {
        public static final Met INSTANCE = new Met();
        private Met() {}
    }

    public static final class ConstraintsNotMet extends Outcome {
        private final int reason;

        public ConstraintsNotMet(int reason) {
            this.reason = reason;
        }

        public final int getReason() {
            return this.reason;
        }

        /**
         * Equality rests on the reason alone, so two ConstraintsNotMet(3) objects are equal, and
         * hashCode returns that same reason.
         */
        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof ConstraintsNotMet)) {
                    return false;
                } else {
                    ConstraintsNotMet that = (ConstraintsNotMet)other;
                    return this.reason == that.reason;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            return this.reason;
        }

        @Override
        public String toString() {
            return "ConstraintsNotMet(reason=" + this.reason + ")";
        }
    }

}
