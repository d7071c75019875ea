package report;

import android.content.Context;

import app.bike.BikeModel;
import app.log.LogHelper;

/**
 * Reports device events worth keeping: protocol issues and each time a device connects.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void reportIssue(Context context, String source, Object... details) {
        LogHelper.error2("EventReporter", source, LogHelper.buildMessage(details));
    }

    public static void reportConnection(Context context, BikeModel model) {
        LogHelper.info2("EventReporter", "connected", model);
    }
}
