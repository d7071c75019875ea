/*
 * Sends device and calibration events as broadcasts limited to this app's package. Each public
 * method picks an event name and passes name/value pairs to send. send turns every value into text
 * with String.valueOf, so a null value arrives as "null".
 */
package app.calibration;

import android.content.Context;
import android.content.Intent;

import app.bike.BikeModel;
import app.capability.LoadResult;
import app.capability.PairResult;
import app.link.DeviceError;

/**
 * Reports device events (found, failed, upgraded, calibrated) as broadcasts inside this app, each
 * with the action ACTION, its name in EXTRA_EVENT and its values as text extras.
 */
public final class CalibrationBroadcaster {

    public static final String ACTION = "app.calibration.EVENT";

    public static final String EXTRA_EVENT = "event";

    private CalibrationBroadcaster() {
    }

    public static void broadcast(Context context, BikeModel model) {
        send(context, "device_found", "model", model);
    }

    public static void broadcastError(Context context, BikeModel model, DeviceError error) {
        send(context, "device_error", "model", model, "error", error);
    }

    public static void broadcastUpgradeState(Context context, BikeModel model, String result, int retries, int errorCode) {
        // Uses the same event name as reportUpgradeResult, which leaves out retries and code, so
        // receivers may see either set of extras.
        send(context, "upgrade_result", "model", model, "result", result, "retries", retries, "code", errorCode);
    }

    public static void sendFirmwareUpgradeResult(Context context, Object device, String result, int retries, int errorCode) {
        // device may be any object; its String.valueOf text becomes the model extra, the same key
        // broadcastUpgradeState uses.
        send(context, "upgrade_result", "model", device, "result", result, "retries", retries, "code", errorCode);
    }

    public static void reportUpgradeResult(Context context, Object device, String result) {
        send(context, "upgrade_result", "model", device, "result", result);
    }

    public static void reportUpgradeDuration(Context context, Object device, long durationMs) {
        send(context, "upgrade_duration", "model", device, "ms", durationMs);
    }

    public static void recordSpindownTime(Context context, BikeModel model, long time) {
        send(context, "spindown_time", "model", model, "time", time);
    }

    public static void sendLoadComplete(Context context, BikeModel model, LoadResult result) {
        send(context, "load_complete", "model", model, "result", result);
    }

    public static void reportResult(Context context, PairResult result) {
        send(context, "calibration_result", "result", result);
    }

    public static void reportOffset(Context context, double offset) {
        send(context, "calibration_offset", "offset", offset);
    }

    /**
     * extras alternate names and values.
     */
    private static void send(Context context, String event, Object... extras) {
        // setPackage keeps the broadcast to receivers in this app's own package.
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_EVENT, event);
        // The loop takes pairs, and an odd trailing name with no value is dropped. For example,
        // extras ("model", m, "time", 5) give model=String.valueOf(m) and time="5".
        for (int i = 0; i + 1 < extras.length; i += 2) {
            // A name that is not a String throws ClassCastException here.
            intent.putExtra((String) extras[i], String.valueOf(extras[i + 1]));
        }
        context.sendBroadcast(intent);
    }
}
