package capabilities;

/**
 * Trainer features by their bit in the features reply.
 */
public enum FeatureType {
    BRAKE_STRENGTH_SPINDOWN(0);

    private final int bit;

    FeatureType(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
