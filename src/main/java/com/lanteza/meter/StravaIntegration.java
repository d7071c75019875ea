/*
 * Connects the app to Strava for signing in and uploading recorded activities. Sign-in opens the
 * authorization page with a random state value, and the redirect is handled by handleOpenUrl,
 * which exchanges the returned code for tokens. Uploads go through queueUpload: when the stored
 * expiry is missing or close, the activity ids wait in a list while a single refresh request runs,
 * and a successful refresh starts their uploads. Each request object owns one HTTP connection and
 * reports back through a shared static callback, which decides what to do by comparing the request
 * with the sign-in and refresh slots. Settings and tokens live both in static fields and in the
 * single row of the strava table, which init reads and each setter rewrites.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance stands for one HTTP request (token exchange, token refresh or upload), while the
 * static members hold the shared account state and the bookkeeping for requests in flight. init
 * must run before queueUpload or any response arrives, because registerObservers, which init
 * calls, creates the pending-id list and the request queue that those paths use without null
 * checks.
 */
final class StravaIntegration {
    /**
     * The connection currently owned by this request; a new request method cancels any earlier one
     * before replacing it, and cancel() sets it back to null.
     */
    private HttpConnection connection;
    /**
     * Receives the parsed outcome; onConnectionFailed and onConnectionFinished skip the callback
     * when this is null, which is how cancel() silences a late reply.
     */
    private ResponseCallback callback;
    /**
     * When set, the HTTP handlers also show their own dialog before calling the callback; only
     * false is ever passed to the setter here, and false is the field's default.
     */
    private boolean showErrors;
    /**
     * Shared by every request; it forwards to the static handlers so they can tell the request
     * kinds apart by identity.
     */
    private static final ResponseCallback responseHandler = new ResponseCallback() {
        @Override
        void onFailure(StravaIntegration request, Exception exception, Object response, String body) {
            StravaIntegration.onFailure(request, exception, response, body);
        }

        @Override
        void onSuccess(StravaIntegration request, Object response, String body) {
            StravaIntegration.onSuccess(request, response, body);
        }
    };
    /**
     * The request exchanging an authorization code, or null; at most one exists, as handleOpenUrl
     * cancels the old one before creating a new one.
     */
    private static StravaIntegration authRequest;
    /**
     * The single in-flight token refresh; queueUpload only creates one while this is null, so
     * several uploads queued at once share it.
     */
    private static StravaIntegration refreshRequest;
    private static NotificationListener urlOpenObserver;
    private static boolean stravaEnabled;
    /**
     * Persisted as its integer value and read back through PermissionPolicy.fromValue in init.
     */
    private static PermissionPolicy doneUpload;
    private static UploadFormat uploadFormat;
    private static String accessToken;
    private static String refreshToken;
    /**
     * Expiry of the access token in epoch seconds; 0 means unknown and makes needsTokenRefresh
     * report true.
     */
    private static int expiresAt;
    private static String username;
    private static String tokenResponseJson;
    private static String refreshTokenResponseJson;
    /**
     * Random value sent with the authorization URL and compared with the state on the redirect; it
     * lives only in memory and is not written to the table.
     */
    private static String authState;
    /**
     * Activity ids waiting for a refresh; an id queued twice stays in the list twice and is
     * uploaded twice.
     */
    private static ArrayList<Integer> pendingActivityIds;
    /**
     * Upload requests still in flight, held here so they are not lost before their reply and so
     * clearState can cancel them.
     */
    private static ArrayList<StravaIntegration> requestQueue;

    StravaIntegration() {
        super();
    }

    private void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Like the other persisting setters, this updates the static field first and then writes that
     * one column of the row with key 1, so memory and storage agree after the call.
     */
    static void setDoneUpload(PermissionPolicy status) {
        StravaIntegration.doneUpload = status;
        SQLStatement statement = new SQLStatement("UPDATE strava SET doneUpload=? WHERE key=1");
        statement.bindInt(StravaIntegration.doneUpload.getValue());
        statement.step();
        statement.close();
    }

    private static void setExpiresAt(int expiresAt) {
        StravaIntegration.expiresAt = expiresAt;
        SQLStatement statement = new SQLStatement("UPDATE strava SET expiresAt=? WHERE key=1");
        statement.bindInt(StravaIntegration.expiresAt);
        statement.step();
        statement.close();
    }

    private static void setRefreshToken(String refreshToken) {
        // A null token is stored as an empty string, so readers can use isEmpty checks without a
        // null case.
        StravaIntegration.refreshToken = refreshToken == null ? "" : refreshToken;
        SQLStatement statement = new SQLStatement("UPDATE strava SET refreshToken=? WHERE key=1");
        statement.bindString(StravaIntegration.refreshToken);
        statement.step();
        statement.close();
    }

    private static void setRefreshTokenResponseJson(String json) {
        StravaIntegration.refreshTokenResponseJson = json;
        SQLStatement statement = new SQLStatement("UPDATE strava SET refreshTokenResponseJson=? WHERE key=1");
        statement.bindString(StravaIntegration.refreshTokenResponseJson);
        statement.step();
        statement.close();
    }

    private void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    /**
     * Only the flag is stored; tokens are kept, so enabling again later does not require a new
     * sign-in.
     */
    static void setStravaEnabled(boolean enabled) {
        StravaIntegration.stravaEnabled = enabled;
        SQLStatement statement = new SQLStatement("UPDATE strava SET stravaEnabled=? WHERE key=1");
        statement.bindBoolean(StravaIntegration.stravaEnabled);
        statement.step();
        statement.close();
    }

    private static void setTokenResponseJson(String json) {
        StravaIntegration.tokenResponseJson = json;
        SQLStatement statement = new SQLStatement("UPDATE strava SET tokenResponseJson=? WHERE key=1");
        statement.bindString(StravaIntegration.tokenResponseJson);
        statement.step();
        statement.close();
    }

    static void setUploadFormat(UploadFormat format) {
        StravaIntegration.uploadFormat = format;
        SQLStatement statement = new SQLStatement("UPDATE strava SET uploadFormat=? WHERE key=1");
        // The format is stored by its code and restored with UploadFormat.fromCode in init.
        statement.bindInt(StravaIntegration.uploadFormat.getCode());
        statement.step();
        statement.close();
    }

    private static void setUsername(String username) {
        StravaIntegration.username = username == null ? "" : username;
        SQLStatement statement = new SQLStatement("UPDATE strava SET username=? WHERE key=1");
        statement.bindString(StravaIntegration.username);
        statement.step();
        statement.close();
    }

    // Refresh when there is no expiry or the token expires within five minutes.
    private static boolean needsTokenRefresh() {
        // Example: with expiresAt 1000300 and now 1000100 the remaining 200 seconds are below 300,
        // so a refresh is needed; with expiresAt 0 the first test alone decides it.
        double expiresIn = StravaIntegration.getExpiresAt();
        return !(expiresIn > 0.0) || !(expiresIn - Timestamp.now().toEpoch() >= 300.0);
    }

    /**
     * The dialog is posted to run against the current activity rather than shown directly, so this
     * can be called from a network callback.
     */
    private static void showErrorDialog(Exception exception, String response) {
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void run(MeterActivity activity) {
                AlertContent content = StravaIntegration.buildErrorContent(exception, response);
                FadingAlertDialog dialog = new FadingAlertDialog(activity);
                dialog.setTitle(content.getTitle());
                dialog.setMessage(content.getMessage());
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
            }
        });
    }

    /**
     * A null message falls back to the generic title, and a null response to the generic text;
     * otherwise the response is placed into the localized format string. Every call in this file
     * passes null as the title.
     */
    private static void showApiError(String message, String response) {
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void run(MeterActivity activity) {
                String title = message == null ? AppUtils.localizedString("StravaErrorTitle") : message;
                String text = response == null ? AppUtils.localizedString("StravaErrorMessage") : AppUtils.format(AppUtils.localizedString("StravaErrorMessageFmt"), response);
                FadingAlertDialog dialog = new FadingAlertDialog(activity);
                dialog.setTitle(title);
                dialog.setMessage(text);
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
            }
        });
    }

    /**
     * A new array is built on each call, so a caller may change its copy freely. Every name
     * toStravaSportType returns also appears here.
     */
    static String[] getActivityTypes() {
        String[] types = new String[]{"AlpineSki","BackcountrySki","Canoeing","Crossfit","EBikeRide","Elliptical","Golf","Handcycle","Hike","IceSkate","InlineSkate","Kayaking","Kitesurf","NordicSki","Ride","RockClimbing","RollerSki","Rowing","Run","Sail","Skateboard","Snowboard","Snowshoe","Soccer","StairStepper","StandUpPaddling","Surfing","Swim","Velomobile","VirtualRide","VirtualRun","Walk","WeightTraining","Wheelchair","Windsurf","Workout","Yoga"};
        return types;
    }

    /**
     * Maps the app's activity kinds onto Strava sport names. Several kinds with no direct Strava
     * match, such as Car, Train or HorseRide, are grouped under Ride, and any kind not listed
     * falls back to Workout.
     */
    static String toStravaSportType(ActivityKind type) {
        String sportType;
        switch(type) {
            case Run: {
                sportType = "Run";
                break;
            }
            case Walk: 
            case NordicWalk: {
                sportType = "Walk";
                break;
            }
            case Hike: {
                sportType = "Hike";
                break;
            }
            case Cycle: 
            case MountainCycle: 
            case Car: 
            case Boat: 
            case Train: 
            case Plane: 
            case Motorcycle: 
            case HorseRide: {
                sportType = "Ride";
                break;
            }
            case Sail: {
                sportType = "Sail";
                break;
            }
            case Swim: {
                sportType = "Swim";
                break;
            }
            case DownhillSki: {
                sportType = "AlpineSki";
                break;
            }
            case Skate: {
                sportType = "InlineSkate";
                break;
            }
            case Row: {
                sportType = "Rowing";
                break;
            }
            case Wheelchair: {
                sportType = "Wheelchair";
                break;
            }
            case CrossCountrySki: {
                sportType = "BackcountrySki";
                break;
            }
            default: {
                sportType = "Workout";
                break;
            }
        }

        return sportType;
    }

    /**
     * Failure handling depends on which request failed: the sign-in and refresh requests clear
     * their slot and show a token-failure message, while any other request is taken as an upload,
     * its error is shown and it is dropped from the queue.
     */
    private static void onFailure(StravaIntegration request, Exception exception, Object jsonResponse, String body) {
        if(request == StravaIntegration.authRequest) {
            // Cancelling and detaching the callback before clearing the slot makes sure a second
            // reply for the same connection cannot reach these handlers.
            StravaIntegration.authRequest.cancel();
            StravaIntegration.authRequest.setCallback(null);
            StravaIntegration.authRequest = null;
            String message = AppUtils.localizedString("StravaTokenFailureMessage");
            if(exception != null) {
                String localizedMessage = exception.getLocalizedMessage();
                if(AppUtils.isNotEmpty(localizedMessage)) {
                    // The exception text and the response body are each appended after a blank
                    // line, only when non-empty, so the dialog shows the localized reason first
                    // and the details below it.
                    message += "\n\n" + localizedMessage;
                }
            }

            if(AppUtils.isNotEmpty(body)) {
                message = message + "\n\n" + body;
            }

            StravaIntegration.showApiError(null, message);
        }
        else if(request == StravaIntegration.refreshRequest) {
            // The uploads waiting for this refresh are discarded rather than retried, because they
            // cannot be sent without a valid token.
            StravaIntegration.pendingActivityIds.clear();
            StravaIntegration.refreshRequest.cancel();
            StravaIntegration.refreshRequest.setCallback(null);
            StravaIntegration.refreshRequest = null;
            String message = AppUtils.localizedString("StravaRefreshTokenFailureMessage");
            if(exception != null) {
                String localizedMessage = exception.getLocalizedMessage();
                if(AppUtils.isNotEmpty(localizedMessage)) {
                    message += "\n\n" + localizedMessage;
                }
            }

            if(AppUtils.isNotEmpty(body)) {
                message = message + "\n\n" + body;
            }

            StravaIntegration.showApiError(null, message);
        }
        else {
            // jsonResponse is a JSONObject only when the server answered with a JSON error body; a
            // connection failure passes null and takes the generic dialog below.
            if((jsonResponse instanceof JSONObject)) {
                JSONObject json = (JSONObject)jsonResponse;
                String error = json.optString("error");
                // A JSON body without an error field produces no dialog at all, but the request is
                // still cancelled and removed below.
                if(AppUtils.isNotEmpty(error)) {
                    String title;
                    String message;
                    // Any error text containing duplicate gets its own localized message, since
                    // that case needs a clearer explanation than the raw server text.
                    if(error.contains("duplicate")) {
                        title = AppUtils.localizedString("StravaErrorTitle");
                        message = AppUtils.localizedString("StravaDuplicateErrorMessage");
                    }
                    else {
                        title = AppUtils.localizedString("StravaErrorTitle");
                        String status = json.optString("status");
                        if(!AppUtils.isNotEmpty(status)) {
                            status = null;
                        }

                        // Example: status "400" and error "Bad request" give the message "400 Bad
                        // request."; with no status the message is just "Bad request.".
                        if(status != null) {
                            status += AppUtils.format(" %s.", error);
                        }
                        else {
                            status = AppUtils.format("%s.", error);
                        }

                        message = status;
                    }

                    // Copies into locals that are not reassigned so the anonymous action below can
                    // capture them.
                    String finalTitle = title;
                    String finalMessage = message;
                    MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                        @Override
                        void run(MeterActivity activity) {
                            FadingAlertDialog dialog = new FadingAlertDialog(activity);
                            dialog.setTitle(finalTitle);
                            dialog.setMessage(finalMessage);
                            dialog.setPositiveButton(AppUtils.localizedString("OK"));
                            dialog.show();
                        }
                    });
                }
            }
            else {
                MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void run(MeterActivity activity) {
                        // Called with a null exception this builds the message from the body,
                        // truncated to 512 characters, or from the generic text when there is no
                        // body.
                        AlertContent content = StravaIntegration.buildErrorContent(exception, body);
                        ApplicationLog.logFormat("StravaGlobals stravaApiFailed", "%s", content.getMessage());
                        FadingAlertDialog dialog = new FadingAlertDialog(activity);
                        dialog.setTitle(content.getTitle());
                        dialog.setMessage(content.getMessage());
                        dialog.setPositiveButton(AppUtils.localizedString("OK"));
                        dialog.show();
                    }
                });
            }

            // Cleanup runs whether or not a dialog was shown, so a failed upload never stays in
            // the queue.
            request.cancel();
            request.setCallback(null);
            StravaIntegration.requestQueue.remove(request);
        }
    }

    private static void onSuccess(StravaIntegration request, Object jsonResponse, String body) {
        // Token responses carry credentials, so their bodies are not logged.
        if(AppUtils.isNotEmpty(body) && request != StravaIntegration.authRequest && request != StravaIntegration.refreshRequest) {
            ApplicationLog.logFormat("StravaGlobals stravaApiSucceeded", "%s", body);
        }
        else {
            ApplicationLog.log("StravaGlobals stravaApiSucceeded");
        }

        // A sign-in reply refreshes everything stored about the account; fields missing from the
        // JSON leave the old values in place, and a body that is not a JSONObject changes nothing
        // and leaves the slot set.
        if(request == StravaIntegration.authRequest) {
            if((jsonResponse instanceof JSONObject)) {
                JSONObject json = (JSONObject)jsonResponse;
                if(AppUtils.isNotEmpty(body)) {
                    // The full token reply is saved in both JSON columns, so the refresh column
                    // starts from the sign-in reply until a refresh overwrites it.
                    StravaIntegration.setTokenResponseJson(body);
                    StravaIntegration.setRefreshTokenResponseJson(body);
                }

                String newAccessToken = json.optString("access_token");
                if(AppUtils.isNotEmpty(newAccessToken)) {
                    StravaIntegration.setAccessToken(newAccessToken);
                }

                String newRefreshToken = json.optString("refresh_token");
                if(AppUtils.isNotEmpty(newRefreshToken)) {
                    StravaIntegration.setRefreshToken(newRefreshToken);
                }

                // Checked with has because optInt returns 0 for a missing key, and storing 0 would
                // mark the token as having no expiry.
                if(json.has("expires_at")) {
                    StravaIntegration.setExpiresAt(json.optInt("expires_at"));
                }

                JSONObject athlete = json.optJSONObject("athlete");
                if(athlete != null) {
                    String name = athlete.optString("firstname");
                    String lastName = athlete.optString("lastname");
                    // The name is first plus last when both are present, the last name alone, the
                    // first name alone, or nothing; for example first "A" and last "B" give "A B",
                    // and first "A" with an empty last name keeps "A".
                    if(AppUtils.isNotEmpty(name) && AppUtils.isNotEmpty(lastName)) {
                        name = AppUtils.format("%s %s", name, lastName);
                    }
                    else if(AppUtils.isNotEmpty(lastName)) {
                        name = lastName;
                    }
                    else if(!AppUtils.isNotEmpty(name)) {
                        name = null;
                    }

                    if(AppUtils.isNotEmpty(name)) {
                        StravaIntegration.setUsername(name);
                    }
                }

                // The notification is sent once the JSON is processed, even if it carried no
                // access token.
                EventHub.publish("StravaLoggedInNotification");
                StravaIntegration.authRequest.cancel();
                StravaIntegration.authRequest.setCallback(null);
                StravaIntegration.authRequest = null;
            }

            return;
        }

        // After a refresh the waiting uploads start, even when the reply body could not be parsed
        // as JSON and no new token was stored.
        if(request == StravaIntegration.refreshRequest) {
            if((jsonResponse instanceof JSONObject)) {
                JSONObject json = (JSONObject)jsonResponse;
                if(AppUtils.isNotEmpty(body)) {
                    StravaIntegration.setRefreshTokenResponseJson(body);
                }

                String newAccessToken = json.optString("access_token");
                if(AppUtils.isNotEmpty(newAccessToken)) {
                    StravaIntegration.setAccessToken(newAccessToken);
                }

                String newRefreshToken = json.optString("refresh_token");
                if(AppUtils.isNotEmpty(newRefreshToken)) {
                    StravaIntegration.setRefreshToken(newRefreshToken);
                }

                if(json.has("expires_at")) {
                    StravaIntegration.setExpiresAt(json.optInt("expires_at"));
                }
            }

            // Start the uploads that waited for the token refresh.
            for(Integer pendingId : StravaIntegration.pendingActivityIds) {
                int activityId = pendingId;
                // Each upload gets its own request object and is added to the queue before it
                // starts, so a reply is matched to a request that is already tracked.
                StravaIntegration uploadRequest = new StravaIntegration();
                StravaIntegration.requestQueue.add(uploadRequest);
                uploadRequest.setCallback(StravaIntegration.responseHandler);
                uploadRequest.upload(activityId);
            }

            // The list is cleared only after the loop has read it, and the slot is cleared last,
            // so the next queueUpload can start a fresh refresh.
            StravaIntegration.pendingActivityIds.clear();
            StravaIntegration.refreshRequest.cancel();
            StravaIntegration.refreshRequest.setCallback(null);
            StravaIntegration.refreshRequest = null;
            return;
        }

        // A finished upload needs no further processing beyond the logging above; its request is
        // detached and dropped from the queue.
        request.cancel();
        request.setCallback(null);
        StravaIntegration.requestQueue.remove(request);
    }

    static boolean isStravaEnabled() {
        return StravaIntegration.stravaEnabled;
    }

    static boolean canUpload() {
        // Expiry is not checked here, because queueUpload refreshes an expired token before
        // uploading.
        return StravaIntegration.isStravaEnabled() && StravaIntegration.hasAccessToken() && !AppUtils.isRestrictedMode();
    }

    static boolean hasAccessToken() {
        return AppUtils.isNotEmpty(StravaIntegration.getAccessToken());
    }

    /**
     * Clearing the expiry to 0 makes needsTokenRefresh return true, and the empty access token
     * makes hasAccessToken false.
     */
    static void clearTokens() {
        StravaIntegration.setAccessToken("");
        StravaIntegration.setRefreshToken("");
        StravaIntegration.setExpiresAt(0);
    }

    /**
     * When the activity's route id is valid and the route loads, its name is used alone; otherwise
     * the locality and the record's display name are joined with " - ", and the app suffix is
     * appended when the preference is on. If the activity cannot be loaded the result is an empty
     * string, and the caller then leaves out the name part.
     */
    private String buildActivityName(int activityId, ActivityStore.ActivityRecord record) {
        ActivityStore activity = ActivityStore.load(activityId, ItemSet.ofAll(FieldKey.RouteID, FieldKey.Locality, FieldKey.BitsEnd));
        String activityName = "";
        if(activity != null) {
            if(RouteStore.isRouteId(activity.getRouteId()) && activity.getRoute() != null) {
                activityName = AppUtils.appendWithSeparator("", " - ", activity.getRoute().getName());
            }
            else {
                String locality = activity.getLocality();
                if(AppUtils.isNotEmpty(locality)) {
                    activityName = AppUtils.appendWithSeparator("", " - ", locality);
                }

                activityName = AppUtils.appendWithSeparator(activityName, " - ", record.getDisplayName());
            }

            if(AppPropertiesStore.isStravaIncludeAppBrand()) {
                activityName = AppUtils.appendWithSeparator(activityName, " - ", AppUtils.getNameSuffix());
            }
        }

        return activityName;
    }

    /**
     * A separate list of sport names, built fresh on each call; it contains every name from
     * getActivityTypes plus newer ones such as TrailRun and GravelRide.
     */
    static String[] getSportTypes() {
        String[] types = new String[]{"AlpineSki","BackcountrySki","Badminton","Canoeing","Crossfit","EBikeRide","Elliptical","EMountainBikeRide","Golf","GravelRide","Handcycle","HighIntensityIntervalTraining","Hike","IceSkate","InlineSkate","Kayaking","Kitesurf","MountainBikeRide","NordicSki","Pickleball","Pilates","Racquetball","Ride","RockClimbing","RollerSki","Rowing","Run","Sail","Skateboard","Snowboard","Snowshoe","Soccer","Squash","StairStepper","StandUpPaddling","Surfing","Swim","TableTennis","Tennis","TrailRun","Velomobile","VirtualRide","VirtualRow","VirtualRun","Walk","WeightTraining","Wheelchair","Windsurf","Workout","Yoga"};
        return types;
    }

    // Exports the activity and wraps it in a multipart/form-data body file for the upload request.
    private File buildUploadFile(int activityId) {
        // The stored format chooses the exporter: GPX and FIT by exact match, and anything else
        // falls through to TCX. Each branch leaves outputFile null when export fails, which makes
        // the method return null.
        UploadFormat format = StravaIntegration.getUploadFormat();
        File outputFile;
        String fileName;
        String dataType;
        if(format == UploadFormat.GPX) {
            GpxExporter gpxExporter = new GpxExporter(activityId, false, false, false);
            if(gpxExporter.getFile() != null) {
                outputFile = gpxExporter.getFile();
                fileName = gpxExporter.getFileName();
                dataType = gpxExporter.getDataType();
            }
            else {
                dataType = null;
                outputFile = null;
                fileName = null;
            }
        }
        else if(format == UploadFormat.FIT) {
            RunFitExporter fitExporter = new RunFitExporter(activityId);
            fitExporter.setOutputToExternal(false);
            fitExporter.setManualStart(true);
            fitExporter.setHalveTimes(true);
            if(fitExporter.generate() && fitExporter.getOutputFile() != null) {
                outputFile = fitExporter.getOutputFile();
                fileName = fitExporter.getFileName();
                dataType = fitExporter.getFileExtension();
            }
            else {
                dataType = null;
                outputFile = null;
                fileName = null;
            }
        }
        else {
            RunTcx tcxExporter = new RunTcx(activityId);
            tcxExporter.setExternalStorage(false);
            tcxExporter.setUseMetric(true);
            tcxExporter.setHalveSteps(true);
            if(tcxExporter.generate() && tcxExporter.getFile() != null) {
                outputFile = tcxExporter.getFile();
                fileName = tcxExporter.getFileName();
                dataType = tcxExporter.getExtension();
            }
            else {
                dataType = null;
                outputFile = null;
                fileName = null;
            }
        }

        if(outputFile != null) {
            File bodyFile = null;
            FileOutputStream fileStream = null;
            FileInputStream inputStream = null;
            try {
                // The body is written to a temporary file so the upload can stream it with a known
                // length instead of holding it in memory.
                bodyFile = AppUtils.createTempFile("strava%d.txt", false);
                fileStream = new FileOutputStream(bodyFile);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileStream, StandardCharsets.UTF_8));
                ActivityStore.ActivityRecord record = ActivityStore.getRecord(activityId);
                String activityType = record.getStravaActivityType();
                // Each optional text part is written only when it has a value, in the form
                // boundary line, Content-Disposition header, blank line, value and CRLF. The
                // boundary must match the one given in the Content-Type header in upload, or the
                // server cannot split the parts.
                if(AppUtils.isNotEmpty(activityType)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"activity_type\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write(AppUtils.format("%s", activityType));
                    writer.write("\r\n");
                }

                String sportType = record.getStravaSportType();
                if(AppUtils.isNotEmpty(sportType)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"sport_type\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write(AppUtils.format("%s", sportType));
                    writer.write("\r\n");
                }

                String name = this.buildActivityName(activityId, record);
                if(AppUtils.isNotEmpty(name)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"name\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write(AppUtils.format("%s", name));
                    writer.write("\r\n");
                }

                String description = ActivityStore.getDescription(activityId);
                if(AppUtils.isNotEmpty(description)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"description\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write(AppUtils.format("%s", description));
                    writer.write("\r\n");
                }

                // Stationary activities are flagged with a part whose value is 1; for other
                // activities the part is left out entirely.
                if(ActivityStore.isStationary(activityId)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"stationary\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write("1");
                    writer.write("\r\n");
                }

                if(AppUtils.isNotEmpty(dataType)) {
                    writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                    writer.write("\r\n");
                    writer.write("Content-Disposition: form-data; name=\"data_type\"");
                    writer.write("\r\n");
                    writer.write("\r\n");
                    writer.write(AppUtils.format("%s", dataType));
                    writer.write("\r\n");
                }

                // The file part is always written last and carries the exporter's file name and a
                // generic binary content type.
                writer.write(AppUtils.format("--%s", "0xMeTeRbOuNdArY"));
                writer.write("\r\n");
                writer.write(AppUtils.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", fileName));
                writer.write("\r\n");
                writer.write("Content-Type: application/octet-stream");
                writer.write("\r\n");
                writer.write("\r\n");
                // The flush is required because the raw bytes below go straight to fileStream;
                // without it, buffered header text would land after the file data.
                writer.flush();
                // The exported file is copied as raw bytes straight into the underlying stream.
                inputStream = new FileInputStream(outputFile.getAbsolutePath());
                byte[] buffer = new byte[8192];
                int read = inputStream.read(buffer, 0, buffer.length);
                while(read >= 0) {
                    fileStream.write(buffer, 0, read);
                    read = inputStream.read(buffer, 0, buffer.length);
                }

                inputStream.close();
                // The closing boundary has two trailing dashes, which marks the end of the
                // multipart body; closing the writer also closes fileStream.
                writer.write("\r\n");
                writer.write(AppUtils.format("--%s--", "0xMeTeRbOuNdArY"));
                writer.write("\r\n");
                writer.close();
                return bodyFile;
            }
            catch(IOException e) {
                ApplicationLog.logFormat("Strava uploadBodyFile", "exception, %s", e.toString());
                // On an I/O error the open streams are closed, the partial body file is deleted and
                // null is returned.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch(IOException ignored) {
                    }
                }

                if(fileStream != null) {
                    try {
                        fileStream.close();
                    }
                    catch(IOException ignored) {
                    }
                }

                if(bodyFile != null) {
                    bodyFile.delete();
                }
            }
        }

        return null;
    }

    static UploadFormat getUploadFormat() {
        return StravaIntegration.uploadFormat;
    }

    /**
     * When a refresh is needed the id is only parked and the method returns; the upload starts
     * later from onSuccess for the refresh, or is dropped if the refresh fails.
     */
    static void queueUpload(int activityId) {
        if(StravaIntegration.needsTokenRefresh()) {
            StravaIntegration.pendingActivityIds.add(Integer.valueOf(activityId));
            // A refresh already in flight is reused, so many uploads queued in a row cause only
            // one token request.
            if(StravaIntegration.refreshRequest == null) {
                StravaIntegration.refreshRequest = new StravaIntegration();
                StravaIntegration.refreshRequest.setShowErrors(false);
                StravaIntegration.refreshRequest.setCallback(StravaIntegration.responseHandler);
                StravaIntegration.refreshRequest.refreshAccessToken();
            }

            return;
        }

        StravaIntegration uploadRequest = new StravaIntegration();
        StravaIntegration.requestQueue.add(uploadRequest);
        uploadRequest.setCallback(StravaIntegration.responseHandler);
        uploadRequest.upload(activityId);
    }

    static String getUsername() {
        return StravaIntegration.username;
    }

    private static String getAccessToken() {
        return StravaIntegration.accessToken;
    }

    /**
     * The state parameter is regenerated on each call, so only the redirect from the latest
     * authorization attempt is accepted. The scope asks for write access to activities, which is
     * what the upload endpoint needs.
     */
    static void startAuthorization(Context context) {
        Uri.Builder builder = Uri.parse("https://www.strava.com/oauth/authorize").buildUpon();
        builder.appendQueryParameter("client_id", StravaIntegration.getClientId());
        builder.appendQueryParameter("redirect_uri", StravaIntegration.getRedirectUri());
        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("approval_prompt", "auto");
        builder.appendQueryParameter("scope", "activity:write");
        StravaIntegration.authState = StravaIntegration.newAuthState();
        builder.appendQueryParameter("state", StravaIntegration.authState);
        String url = builder.build().toString();
        Intent intent = AppUtils.createViewIntent(url);
        try {
            // When no installed app can open the URL, the page is shown in the app's own web view,
            // flagged as a Strava login, instead of failing.
            if(intent.resolveActivity(MeterApplication.getAppContext().getPackageManager()) == null) {
                WebViewActivity.WebViewArgs args = new WebViewActivity.WebViewArgs();
                args.setUrl(url);
                args.setStravaLogin(true);
                args.start(context);
                return;
            }

            AppUtils.startViewIntent(context, intent, url);
        }
        catch(ActivityNotFoundException e) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void run(MeterActivity activity) {
                    AppUtils.showActivityError(activity, e);
                }
            });
        }
    }

    /**
     * Produces 32 lowercase hex characters from 16 random bytes; masking with 0xff turns each byte
     * into 0 to 255, so byte -1 becomes ff and byte 10 becomes 0a.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for(byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }

        return builder.toString();
    }

    private void refreshAccessToken() {
        // The expiry is checked again here, so a call while the token is still fresh sends
        // nothing.
        if(!StravaIntegration.needsTokenRefresh()) {
            return;
        }

        // Falls back to the access token when no refresh token is stored, so a refresh is still
        // attempted.
        String token = StravaIntegration.getRefreshToken();
        if(AppUtils.isEmpty(token)) {
            token = StravaIntegration.getAccessToken();
        }

        if(this.connection != null) {
            this.connection.cancel();
        }

        // Both delegate methods route back to this instance, so the reply is tied to the request
        // that started it.
        this.connection = HttpConnection.create("https://www.strava.com/oauth/token", false, new HttpConnection.ConnectionDelegate() {
            @Override
            void didFail(HttpConnection connection, Exception exception) {
                StravaIntegration.this.onConnectionFailed(connection, exception);
            }

            @Override
            void didFinish(HttpConnection connection) {
                StravaIntegration.this.onConnectionFinished(connection);
            }
        });
        if(this.connection == null) {
            return;
        }

        this.connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // The body is URL-form encoded; its byte length from the UTF-8 encoding is set as the
        // content length so the server reads exactly that many bytes.
        String requestBody = AppUtils.format("client_id=%s&client_secret=%s&grant_type=refresh_token&refresh_token=%s", StravaIntegration.getClientId(), StravaIntegration.getClientSecret(), token);
        byte[] bodyBytes = AppUtils.toUtf8Bytes(requestBody);
        this.connection.setContentLength(bodyBytes.length);
        this.connection.setRequestBody(bodyBytes);
        this.connection.setMethod("POST");
        this.connection.start();
    }

    private void exchangeCode(String code) {
        if(this.connection != null) {
            this.connection.cancel();
        }

        this.connection = HttpConnection.create("https://www.strava.com/oauth/token", false, new HttpConnection.ConnectionDelegate() {
            @Override
            void didFail(HttpConnection connection, Exception exception) {
                StravaIntegration.this.onConnectionFailed(connection, exception);
            }

            @Override
            void didFinish(HttpConnection connection) {
                StravaIntegration.this.onConnectionFinished(connection);
            }
        });
        if(this.connection == null) {
            return;
        }

        this.connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // The code from the redirect is encoded with Uri.encode before it is placed in the form
        // body, so characters such as & or = cannot split the fields.
        String requestBody = AppUtils.format("client_id=%s&client_secret=%s&code=%s&grant_type=authorization_code", StravaIntegration.getClientId(), StravaIntegration.getClientSecret(), Uri.encode(code));
        byte[] bodyBytes = AppUtils.toUtf8Bytes(requestBody);
        this.connection.setContentLength(bodyBytes.length);
        this.connection.setRequestBody(bodyBytes);
        this.connection.setMethod("POST");
        this.connection.start();
    }

    /**
     * An activity with no recorded data shows an error and returns before any file or connection
     * is made; a failed export returns silently, leaving no callback to fire.
     */
    private void upload(int activityId) {
        if(ActivityStore.getDataKind(activityId) == DataKind.None) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void run(MeterActivity activity) {
                    FadingAlertDialog dialog = new FadingAlertDialog(activity);
                    dialog.setTitle(AppUtils.localizedString("StravaErrorTitle"));
                    dialog.setMessage(AppUtils.localizedString("StravaEmptyErrorMessage"));
                    dialog.setPositiveButton(AppUtils.localizedString("OK"));
                    dialog.show();
                }
            });
            return;
        }

        File bodyFile = this.buildUploadFile(activityId);
        if(bodyFile == null) {
            return;
        }

        if(this.connection != null) {
            this.connection.cancel();
        }

        this.connection = HttpConnection.create("https://www.strava.com/api/v3/uploads", false, new HttpConnection.ConnectionDelegate() {
            @Override
            void didFail(HttpConnection connection, Exception exception) {
                StravaIntegration.this.onConnectionFailed(connection, exception);
            }

            @Override
            void didFinish(HttpConnection connection) {
                StravaIntegration.this.onConnectionFinished(connection);
            }
        });
        if(this.connection == null) {
            return;
        }

        try {
            this.connection.setMethod("POST");
            String header;
            header = AppUtils.format("multipart/form-data; boundary=%s", "0xMeTeRbOuNdArY");
            this.connection.setHeader("Content-Type", header);
            // The stream opened here is handed to the connection, which reads the body from it
            // when the request runs; the length comes from the file size, cast to int.
            FileInputStream bodyStream = new FileInputStream(bodyFile);
            this.connection.setRequestStream(bodyStream);
            header = AppUtils.format("Bearer %s", StravaIntegration.getAccessToken());
            this.connection.setHeader("Authorization", header);
            this.connection.setContentLength((int)bodyFile.length());
            this.connection.start();
            // The share time and analytics event are recorded as soon as the request starts, not
            // when the server confirms the upload.
            AppPropertiesStore.putDate(Timestamp.now(), "shareStravaTime");
            EventLoggerStubs.logEvent("ab_share_strava", new android.os.Bundle());
        }
        catch(IOException e) {
            ApplicationLog.logFormat("Strava apiUpload", "exception, %s", e.toString());
        }
    }

    /**
     * Observers are registered first because registerObservers also creates the pending list and
     * the request queue. The read calls must stay in the same order as the columns in the SELECT,
     * as each read takes the next column.
     */
    static void init() {
        ApplicationLog.logInfo("Strava init");
        StravaIntegration.registerObservers();
        SQLStatement statement = new SQLStatement("SELECT stravaEnabled, accessToken, refreshToken, expiresAt, username, doneUpload, uploadFormat, tokenResponseJson, refreshTokenResponseJson FROM strava WHERE key=1");
        statement.step();
        StravaIntegration.stravaEnabled = statement.readBoolean();
        StravaIntegration.accessToken = statement.readString();
        StravaIntegration.refreshToken = statement.readString();
        StravaIntegration.expiresAt = statement.readInt();
        StravaIntegration.username = statement.readString();
        StravaIntegration.doneUpload = PermissionPolicy.fromValue(statement.readInt());
        StravaIntegration.uploadFormat = UploadFormat.fromCode(statement.readInt());
        StravaIntegration.tokenResponseJson = statement.readString();
        StravaIntegration.refreshTokenResponseJson = statement.readString();
        statement.finish();
    }

    /**
     * Clears tokens, the saved name and JSON replies, and pending work in memory only; the stored
     * row and the enabled flag, expiry, upload flag and format are left unchanged.
     */
    static void reset() {
        StravaIntegration.clearState();
    }

    /**
     * The client id, the client secret and the redirect URI are each chosen by the same app-type
     * switch, so a token request uses credentials that match the redirect registered for that app.
     */
    private static String getClientId() {
        String clientId;
        switch(AppUtils.getAppType()) {
            case Run5K: {
                clientId = "STRAVA_CLIENT_ID_1";
                break;
            }
            case Walk: {
                clientId = "STRAVA_CLIENT_ID_2";
                break;
            }
            case Cycle: {
                clientId = "STRAVA_CLIENT_ID_3";
                break;
            }
            default: {
                clientId = "STRAVA_CLIENT_ID_DEFAULT";
                break;
            }
        }

        return clientId;
    }

    private static String getClientSecret() {
        String clientSecret;
        switch(AppUtils.getAppType()) {
            case Run5K: {
                clientSecret = "STRAVA_CLIENT_SECRET_1";
                break;
            }
            case Walk: {
                clientSecret = "STRAVA_CLIENT_SECRET_2";
                break;
            }
            case Cycle: {
                clientSecret = "STRAVA_CLIENT_SECRET_3";
                break;
            }
            default: {
                clientSecret = "STRAVA_CLIENT_SECRET_DEFAULT";
                break;
            }
        }

        return clientSecret;
    }

    /**
     * Unsubscribing first means no URL notification can start a new sign-in while the state is
     * being torn down.
     */
    private static void clearState() {
        if(StravaIntegration.urlOpenObserver != null) {
            EventHub.unsubscribeAll(StravaIntegration.urlOpenObserver);
            StravaIntegration.urlOpenObserver = null;
        }

        StravaIntegration.accessToken = null;
        StravaIntegration.refreshToken = null;
        StravaIntegration.username = null;
        StravaIntegration.tokenResponseJson = null;
        StravaIntegration.refreshTokenResponseJson = null;
        StravaIntegration.authState = null;
        // Setting the list to null means queueUpload cannot be used again until init runs and
        // creates it anew.
        StravaIntegration.pendingActivityIds = null;
        if(StravaIntegration.requestQueue != null) {
            // Requests are cancelled and removed one at a time from the front until the queue is
            // empty.
            while(!StravaIntegration.requestQueue.isEmpty()) {
                StravaIntegration request = StravaIntegration.requestQueue.get(0);
                request.cancel();
                request.setCallback(null);
                StravaIntegration.requestQueue.remove(request);
            }

            StravaIntegration.requestQueue = null;
        }

        if(StravaIntegration.authRequest != null) {
            StravaIntegration.authRequest.cancel();
            StravaIntegration.authRequest.setCallback(null);
            StravaIntegration.authRequest = null;
        }

        if(StravaIntegration.refreshRequest != null) {
            StravaIntegration.refreshRequest.cancel();
            StravaIntegration.refreshRequest.setCallback(null);
            StravaIntegration.refreshRequest = null;
        }
    }

    static PermissionPolicy getDoneUpload() {
        return StravaIntegration.doneUpload;
    }

    private static int getExpiresAt() {
        return StravaIntegration.expiresAt;
    }

    // Picks up the OAuth redirect and exchanges its authorization code for tokens.
    static void handleOpenUrl() {
        // While a blocking operation is active the launch URI is left alone, so the notification
        // that arrives two seconds after the app becomes active can handle it later.
        if(AppUtils.blockingOperation != null) {
            return;
        }

        Uri openUrl = MeterApplication.getLaunchUri();
        if(openUrl == null) {
            return;
        }

        String path = openUrl.getPath();
        if(path != null) {
            // Launch URIs for other features are left untouched for their own handlers; every
            // redirect URI built here contains oauth/strava in its path.
            if(!path.contains("oauth/strava")) return;

            // The URI is cleared before the checks, so a redirect with no code or a wrong state is
            // consumed once and not processed again.
            MeterApplication.setLaunchUri(null);
            String code = openUrl.getQueryParameter("code");
            String state = openUrl.getQueryParameter("state");
            String expectedState = StravaIntegration.authState;
            if(AppUtils.isNotEmpty(code)) {
                // A missing or different state rejects the redirect but keeps the expected value,
                // so the genuine redirect from the latest attempt can still succeed afterwards.
                if(expectedState == null || state == null || !expectedState.equals(state)) {
                    ApplicationLog.logMessage("Strava handleOpenUrl", "state mismatch");
                    return;
                }

                // Clearing the state right after a match stops the same redirect from starting a
                // second exchange.
                StravaIntegration.authState = null;
                if(StravaIntegration.authRequest != null) {
                    StravaIntegration.authRequest.cancel();
                    StravaIntegration.authRequest.setCallback(null);
                }

                StravaIntegration.authRequest = new StravaIntegration();
                StravaIntegration.authRequest.setShowErrors(false);
                StravaIntegration.authRequest.setCallback(StravaIntegration.responseHandler);
                StravaIntegration.authRequest.exchangeCode(code);
            }
        }
    }

    /**
     * A transport failure carries no status or body, so the callback receives null for both and
     * onFailure takes its exception path.
     */
    private void onConnectionFailed(HttpConnection connection, Exception exception) {
        if(exception != null) {
            ApplicationLog.logFormat("Strava httpConnection", "didFail, %s", exception.toString());
        }
        else {
            ApplicationLog.logMessage("Strava httpConnection", "didFail");
        }

        if(this.showErrors) {
            StravaIntegration.showErrorDialog(exception, null);
        }

        if(this.callback != null) {
            this.callback.onFailure(this, exception, null, null);
        }
    }

    private void onConnectionFinished(HttpConnection connection) {
        int statusCode = connection.getStatusCode();
        Map headers = connection.getHeaders();
        String contentType;
        if(headers != null) {
            // The Content-Type value decides below both whether the body is decoded as text and
            // how a successful reply is parsed.
            contentType = (String)connection.getHeaders().get("Content-Type");
        }
        else {
            contentType = null;
        }

        if(contentType == null) {
            contentType = "";
        }

        boolean isText = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("application/x-www-form-urlencoded");
        byte[] responseData = connection.getResponseData();
        int dataLength = responseData != null ? responseData.length : 0;
        // The body is decoded only for text-like types with data; a binary or empty reply leaves
        // body null. For example, an image reply gives a null body even with status 200.
        String body = dataLength <= 0 || !isText ? null : AppUtils.fromUtf8Bytes(responseData);
        // Both 200 and 201 count as success; a JSON parse error leaves the result null instead of
        // failing, and the raw body is still passed along.
        if(statusCode == 200 || statusCode == 201) {
            Object result = null;
            if(contentType.startsWith("application/json")) {
                if(body != null) {
                    try {
                        result = new JSONObject(body);
                    }
                    catch(JSONException e) {
                    }
                }
            }
            else if(contentType.startsWith("application/x-www-form-urlencoded")) {
                result = AppUtils.parseFormEncoded(body, false);
            }

            if(this.callback != null) {
                this.callback.onSuccess(this, result, body);
            }

            return;
        }

        JSONObject jsonResponse = null;
        if(contentType.startsWith("application/json") && body != null) {
            try {
                jsonResponse = new JSONObject(body);
            }
            catch(JSONException e) {
            }
        }

        // Example: a 2000-character body is cut to 512 characters for the log and any dialog,
        // while the callback still receives the full body.
        String textResponse = body != null && AppUtils.stringLength(body) > 512 ? AppUtils.truncate(body, 512) : body;
        ApplicationLog.logFormat("Strava httpConnectionDidFinish", "failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", Integer.valueOf(statusCode), connection.getUrlString(), contentType, Integer.valueOf(dataLength));
        ApplicationLog.logFormat("Strava httpConnectionDidFinish", "textResponse, %s", textResponse != null ? textResponse : "");
        if(this.showErrors) {
            StravaIntegration.showApiError(null, HttpConnection.describeStatus(statusCode, textResponse));
        }

        if(this.callback != null) {
            // A null exception tells onFailure that the server answered, so it uses the parsed
            // JSON or the body to build its message.
            this.callback.onFailure(this, null, jsonResponse, body);
        }
    }

    /**
     * Both notifications lead to handleOpenUrl: one when a URL opens the app, and one a moment
     * after the app becomes active, which retries a launch URI skipped earlier. The observer is
     * kept in a field so clearState can unsubscribe it.
     */
    private static void registerObservers() {
        StravaIntegration.pendingActivityIds = new ArrayList<>();
        StravaIntegration.requestQueue = new ArrayList<>();
        NotificationListener observer = new NotificationListener() {
            @Override
            public void onNotification(String name, Object data) {
                switch(name) {
                    case "ApplicationHandleOpenURLNotification": 
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification": {
                        StravaIntegration.handleOpenUrl();
                        break;
                    }
                }
            }
        };
        StravaIntegration.urlOpenObserver = observer;
        EventHub.subscribe("ApplicationHandleOpenURLNotification", observer);
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", StravaIntegration.urlOpenObserver);
    }

    /**
     * An exception takes priority over the response text; with neither, the generic message is
     * used. The response is cut to 512 characters so a large body cannot make the dialog too long.
     */
    private static AlertContent buildErrorContent(Exception exception, String response) {
        String title;
        String message;
        if(exception != null) {
            title = AppUtils.localizedString("StravaErrorTitle");
            message = AppUtils.format(AppUtils.localizedString("StravaErrorMessageFmt"), exception.getLocalizedMessage());
        }
        else {
            title = AppUtils.localizedString("StravaErrorTitle");
            if(response != null && response.length() > 512) {
                response = AppUtils.truncate(response, 512);
            }

            message = response == null ? AppUtils.localizedString("StravaErrorMessage") : response;
        }

        return new AlertContent(title, message);
    }

    /**
     * Each redirect URI points at a scheme for one app type and has a path containing
     * oauth/strava, which handleOpenUrl matches to detect the redirect.
     */
    private static String getRedirectUri() {
        String redirectUri;
        switch(AppUtils.getAppType()) {
            case Run5K: {
                redirectUri = "sampleapp-one://one.example/oauth/strava/one/";
                break;
            }
            case Walk: {
                redirectUri = "sampleapp-two://two.example/oauth/strava/two/";
                break;
            }
            case Cycle: {
                redirectUri = "sampleapp-three://three.example/oauth/strava/three/";
                break;
            }
            default: {
                redirectUri = "sampleapp-default://default.example/oauth/strava/default/";
                break;
            }
        }

        return redirectUri;
    }

    private static String getRefreshToken() {
        return StravaIntegration.refreshToken;
    }

    private static void setAccessToken(String token) {
        StravaIntegration.accessToken = token == null ? "" : token;
        SQLStatement statement = new SQLStatement("UPDATE strava SET accessToken=? WHERE key=1");
        statement.bindString(StravaIntegration.accessToken);
        statement.step();
        statement.close();
    }

    /**
     * The callback is cleared before the connection is cancelled, so any delegate call made during
     * cancellation finds no callback and does nothing.
     */
    void cancel() {
        this.callback = null;
        if(this.connection == null) return;

        this.connection.cancel();
        this.connection = null;
    }

    /**
     * Immutable title and message pair passed from buildErrorContent to the dialog code.
     */
    private static final class AlertContent {
        private final String title;
        private final String message;

        AlertContent(String title, String message) {
            super();
            this.title = title;
            this.message = message;
        }

        String getMessage() {
            return this.message;
        }

        String getTitle() {
            return this.title;
        }
    }

    /**
     * The response argument is a JSONObject, a parsed form map or null, depending on the reply's
     * content type, and body is the decoded text or null.
     */
    abstract static class ResponseCallback {
        abstract void onFailure(StravaIntegration request, Exception exception, Object response, String body);

        abstract void onSuccess(StravaIntegration request, Object response, String body);
    }

}
