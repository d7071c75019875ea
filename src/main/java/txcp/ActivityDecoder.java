package txcp;

import app.capability.ActivityData;
import app.capability.ActivitySummary;

/**
 * Turns the bytes downloaded for one activity into its ActivityData.
 */
public final class ActivityDecoder {

    private ActivityDecoder() {
    }

    /** Null when nothing was downloaded, which the downloader reports as a decoding error. */
    public static ActivityData decode(ActivitySummary activity, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return new ActivityData(activity, bytes);
    }
}
