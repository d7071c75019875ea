package app.capability;

public enum CrankOrWheel {

    CRANK,

    /**
     * Mode unknown.
     */
    UNKNOWN,

    WHEEL;

    /**
     * Definitely refers to {@link #CRANK Crank}.
     */
    public boolean isCrank() {
        // UNKNOWN returns false from both isCrank and isWheel, so callers must handle it.
        return this == CRANK;
    }

    /**
     * Definitely refers to {@link #WHEEL Wheel}.
     */
    public boolean isWheel() {
        return this == WHEEL;
    }
}
