package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The MyFitnessPal settings: whether posting is on, what to do when a run is done, and which links
 * the note on done carries, kept in the app properties.
 *
 * Stand-in: MyFitnessPal is an outside sign-in service that is not rebuilt here, so connect never
 * links an account, no launch comes from its app, and nothing is posted to it. The settings work.
 */
final class BaseFirmwareHelper {

    private static final int MAP_LINK = 1, GPX_LINK = 2, TCX_LINK = 4, FIT_LINK = 8, CSV_LINK = 16;

    private BaseFirmwareHelper() {
    }

    static boolean isSupported() {
        return true;
    }

    /** Offered to the user: supported, and the feature is shown. */
    static boolean isAvailable() {
        return isSupported() && FeatureGate.isVisible(Feature.MyFitnessPal);
    }

    static boolean isEnabled() {
        return AppPropertiesStore.getBoolean("myFitnessPalEnabled");
    }

    static void setEnabled(boolean enabled) {
        AppPropertiesStore.putBoolean(enabled, "myFitnessPalEnabled");
    }

    static void setAutoPost(boolean enabled) {
        setEnabled(enabled);
    }

    /** Whether an account is linked: none can be, with the stand-in. */
    static boolean isConnected() {
        return false;
    }

    static boolean isAuthorized() {
        return isConnected();
    }

    static boolean hasConnectedInfo() {
        return isConnected();
    }

    /** Would sign in with MyFitnessPal; the stand-in links nothing and reports no link. */
    static void connect(Activity activity) {
        ApplicationLog.logPair("MyFitnessPal connect", "service not available");
        EventHub.publish("MyFitnessPalDisconnectedNotification");
    }

    static void disconnect() {
        EventHub.publish("MyFitnessPalDisconnectedNotification");
    }

    /** The sign-in result would come back here; the stand-in starts no sign-in. */
    static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A launch by the MyFitnessPal app; with no such app here, none is. */
    static boolean isMfpLaunch(Bundle params) {
        return false;
    }

    static void handleMfpLaunch(Bundle params) {
        new MyFitnessPalActivity.MyFitnessPalIntent().start(MeterApplication.getAppContext());
    }

    static boolean canUpload() {
        return isEnabled() && isConnected() && !AppUtils.isRestrictedMode();
    }

    /** What is done with a finished run: never post, ask, or always post. Ask by default. */
    static PermissionPolicy getSendMode() {
        return AppPropertiesStore.has("myFitnessPalSendMode")
                ? PermissionPolicy.fromValue(AppPropertiesStore.getInt("myFitnessPalSendMode")) : PermissionPolicy.Prompt;
    }

    static void setSendMode(PermissionPolicy mode) {
        AppPropertiesStore.putInt(mode.getValue(), "myFitnessPalSendMode");
    }

    static PermissionPolicy getUploadPolicy() {
        return getSendMode();
    }

    /** Would post the run with its note; the service is not reachable, so it is only logged. */
    static void queueUpload(int runId, String message) {
        ApplicationLog.logFormatted("MyFitnessPal queueUpload", "run %d not posted: service not available", runId);
    }

    /** Back to asking on done, with only the map link. */
    static void reset() {
        setSendMode(PermissionPolicy.Prompt);
        setLinks(ActivityContext.OnDone, true, false, false, false, false);
    }

    private static int getLinks(ActivityContext context) {
        String key = "myFitnessPalLinks" + context.getCode();
        return AppPropertiesStore.has(key) ? AppPropertiesStore.getInt(key) : MAP_LINK;
    }

    static void setLinks(ActivityContext context, boolean map, boolean gpx, boolean tcx, boolean fit, boolean csv) {
        int links = (map ? MAP_LINK : 0) | (gpx ? GPX_LINK : 0) | (tcx ? TCX_LINK : 0) | (fit ? FIT_LINK : 0) | (csv ? CSV_LINK : 0);
        AppPropertiesStore.putInt(links, "myFitnessPalLinks" + context.getCode());
    }

    static boolean hasMapLink(ActivityContext context) {
        return (getLinks(context) & MAP_LINK) != 0;
    }

    static boolean hasGpxLink(ActivityContext context) {
        return (getLinks(context) & GPX_LINK) != 0;
    }

    static boolean hasTcxLink(ActivityContext context) {
        return (getLinks(context) & TCX_LINK) != 0;
    }

    static boolean hasFitLink(ActivityContext context) {
        return (getLinks(context) & FIT_LINK) != 0;
    }

    static boolean hasCsvLink(ActivityContext context) {
        return (getLinks(context) & CSV_LINK) != 0;
    }
}
