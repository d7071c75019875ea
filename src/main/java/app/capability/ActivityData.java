package app.capability;

import java.util.Arrays;

/**
 * The bytes of one downloaded activity, with the summary it was asked for by.
 */
public class ActivityData {

    private final ActivitySummary summary;

    private final byte[] bytes;

    public ActivityData(ActivitySummary summary, byte[] bytes) {
        this.summary = summary;
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return "ActivityData [start=" + summary.getStartTime() + " size=" + bytes.length + "]";
    }
}
