/*
 * Builds and posts one call at a time to the friends service and routes its outcome to a Callback.
 * Each action method fills a JSONObject and hands it to send, which cancels any call still
 * pending, adds the action, user key and forced flag, and posts the body as UTF-8 JSON to the
 * action's path. onReply parses the reply: status "ok" goes to onSuccess, while any other status,
 * an unreadable body or a connection error becomes a Response passed through fail. fail shows an
 * alert unless the request is quiet, then calls onFailure. The connection field marks the request
 * as active and is cleared on every outcome.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the friends service: a JSON object with the action and its values is posted to
 * https://API host/friends/ACTION, and the reply {"status": "ok", "data": {...}} or {"status":
 * "error", "errorCode": ..., "message": ...} goes to the callback.
 */
final class FriendsRequest {

    /**
     * onFailure hands on to onError and that to onResponse, so a caller overrides whichever it
     * needs.
     */
    static abstract class Callback {
        void onSuccess(FriendsRequest request, JSONObject result) {
        }

        void onFailure(FriendsRequest request, Response response) {
            onError(request, response);
        }

        void onError(FriendsRequest request, Response response) {
            onResponse(request, response);
        }

        void onResponse(FriendsRequest request, Response response) {
        }
    }

    /**
     * Why a request failed: the service's error code and message, or the exception that stopped
     * it.
     */
    static final class Response {
        enum ErrorCode {
            None,
            Unknown,
            NotSignedIn,
            AlreadyFriend,
            CannotFindInvitation;

            static ErrorCode fromName(String name) {
                for (ErrorCode code : values()) {
                    if (code.name().equalsIgnoreCase(name)) {
                        return code;
                    }
                }
                // A name matching a constant while ignoring case, e.g. "alreadyFriend", gives that
                // constant; an unmatched name gives Unknown. A missing name (null) matches nothing
                // and gives None, so an error reply without an errorCode still fails, with code
                // None.
                return name == null ? None : Unknown;
            }
        }

        private final ErrorCode errorCode;
        private final String message;
        private final Exception exception;
        /**
         * Not final because onReply fills it in after construction from the reply's data object.
         */
        private JSONObject data;

        Response(ErrorCode errorCode, String message, Exception exception) {
            this.errorCode = errorCode;
            this.message = message;
            this.exception = exception;
        }

        /**
         * What the server sent with the error, e.g. the friend an invitation named; may be null.
         */
        JSONObject getData() {
            return data;
        }

        String getErrorMessage() {
            return message;
        }

        ErrorCode getErrorCode() {
            return errorCode;
        }

        String getMessage() {
            return message;
        }

        Exception getException() {
            return exception;
        }

        void logEvent(String context) {
            // When an exception is present its text replaces the message in the log line.
            ApplicationLog.logFormatted(context, "%s, %s", errorCode.name(), exception != null ? exception.toString() : message);
        }

        void logError(String context) {
            logEvent(context);
        }

        void error(String context) {
            logEvent(context);
        }
    }

    private Callback callback;
    private boolean quiet;
    private boolean forced;
    private String action;
    private HttpConnection connection;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A quiet request shows no alert of its own when it fails.
     */
    void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    void setForced(boolean forced) {
        this.forced = forced;
    }

    String getAction() {
        return action;
    }

    void cancel() {
        // Setting the field to null is what makes isActive report false; with nothing pending the
        // call does nothing.
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    /**
     * True while the request waits for its reply.
     */
    boolean isActive() {
        return connection != null;
    }

    // region Actions

    void post(ArrayList runIds, boolean startTimer, NotificationType notifyKind, String notifyMessage, double distance, double leaderDistance) {
        JSONObject values = runValues(runIds);
        put(values, "startTimer", startTimer);
        // The notification kind travels as its code, not its name.
        put(values, "notifyKind", notifyKind.getCode());
        put(values, "notifyMessage", notifyMessage);
        put(values, "distance", distance);
        put(values, "leaderDistance", leaderDistance);
        send("shareRuns", values);
    }

    void fetchList(ArrayList runIds, boolean forceSync) {
        JSONObject values = runValues(runIds);
        put(values, "forceSync", forceSync);
        send("shareRuns", values);
    }

    void share(String message) {
        JSONObject values = new JSONObject();
        put(values, "message", message);
        send("shareRuns", values);
    }

    /**
     * Shares the workout being recorded.
     */
    void executeNow() {
        ArrayList runIds = new ArrayList();
        // A one-element list, so the body carries {"runIDs": [current run id]}.
        runIds.add(RunModel.getRunId());
        send("shareRuns", runValues(runIds));
    }

    /**
     * Sends the user's settings.
     */
    void execute() {
        send("updateUser", new JSONObject());
    }

    void fetchDetail(JSONObject user) {
        // A null argument is sent as an empty object, so send never receives null from here.
        send("updateUser", user != null ? user : new JSONObject());
    }

    void fetchFriends(JSONObject filter) {
        send("listFriends", filter != null ? filter : new JSONObject());
    }

    void sendComment(ActivityEntry.RunKey runKey, String text) {
        JSONObject values = new JSONObject();
        put(values, "run", runKey.toJson());
        put(values, "text", text);
        send("addCommentRun", values);
    }

    void fetchStats(ActivityEntry.RunKey runKey) {
        JSONObject values = new JSONObject();
        put(values, "run", runKey.toJson());
        send("runStats", values);
    }

    void fetchRunComments(ActivityEntry.RunKey runKey, String commentsHash) {
        JSONObject values = new JSONObject();
        put(values, "run", runKey.toJson());
        put(values, "commentsHash", commentsHash);
        send("runComments", values);
    }

    /**
     * The picture goes as a base64 PNG.
     */
    void uploadPicture(Drawable picture) {
        JSONObject values = new JSONObject();
        // Only a BitmapDrawable is encoded; any other drawable, or null, still sends updatePicture
        // but without a picture field.
        if (picture instanceof BitmapDrawable) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ((BitmapDrawable) picture).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
            put(values, "picture", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        send("updatePicture", values);
    }

    void sendPastTokens(Set tokens) {
        JSONObject values = new JSONObject();
        // A null set goes as an empty array rather than leaving the key out.
        put(values, "pastTokens", tokens != null ? new JSONArray(tokens) : new JSONArray());
        send("updateTokens", values);
    }

    void acceptInvite(String inviteCode) {
        JSONObject values = new JSONObject();
        put(values, "inviteCode", inviteCode);
        send("acceptInvitation", values);
    }

    void revokeInvitations() {
        send("revokeInvitations", new JSONObject());
    }

    // endregion

    private static JSONObject runValues(ArrayList runIds) {
        JSONObject values = new JSONObject();
        JSONArray runs = new JSONArray();
        for (Object runId : runIds) {
            // Every element must be an Integer; any other type throws ClassCastException out of
            // the action method before anything is sent.
            runs.put(((Integer) runId).intValue());
        }
        put(values, "runIDs", runs);
        return values;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put rejects a NaN or infinite number, e.g. a NaN distance; that field is
            // then silently left out and the request still goes.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private void send(String action, JSONObject values) {
        // Cancelling first keeps a single call per object: starting a new action replaces one
        // still pending.
        cancel();
        this.action = action;
        // These three fields go into every body and overwrite any field of the same name an action
        // set.
        put(values, "action", action);
        put(values, "userKey", FriendsStore.getActiveUserKey());
        put(values, "forced", forced);
        connection = HttpConnection.open(AppUtils.format("https://%s/friends/%s", AppUtils.apiHost(), action), false, new HttpConnection.ConnectionListener() {
            @Override
            void onFinished(HttpConnection finished) {
                onReply(finished);
            }

            @Override
            void onError(HttpConnection failed, Exception error) {
                fail(new Response(Response.ErrorCode.Unknown, null, error));
            }
        });
        // A null connection is treated as no network: the failure carries the localized
        // no-internet message and no exception.
        if (connection == null) {
            fail(new Response(Response.ErrorCode.Unknown, AppUtils.localize("NoInternetMessage"), null));
            return;
        }
        byte[] body = AppUtils.toUtf8Bytes(values.toString());
        connection.setHeader("Content-Type", "application/json");
        // The length is the UTF-8 byte count, which differs from the string length for non-ASCII
        // text such as a comment.
        connection.setContentLength(body.length);
        connection.setRequestBody(body);
        connection.setMethod("POST");
        connection.start();
    }

    private void onReply(HttpConnection finished) {
        // Cleared before any callback, so isActive is false inside it and the callback can start a
        // new action on this same object.
        connection = null;
        try {
            JSONObject reply = new JSONObject(new String(finished.getResponseData(), "UTF-8"));
            if ("ok".equals(reply.optString("status"))) {
                if (callback != null) {
                    // onSuccess runs inside the try, so an exception it throws is caught below and
                    // reported through fail as well.
                    callback.onSuccess(this, reply);
                }
            } else {
                // E.g. {"status":"error","errorCode":"alreadyFriend"} becomes code AlreadyFriend
                // with a null message.
                Response response = new Response(Response.ErrorCode.fromName(reply.optString("errorCode", null)), reply.optString("message", null), null);
                response.data = reply.optJSONObject("data");
                fail(response);
            }
        } catch (Exception e) {
            // A body that is not JSON lands here, with the HTTP status described as the message
            // and the exception kept.
            fail(new Response(Response.ErrorCode.Unknown, HttpConnection.describeStatus(finished.getStatusCode(), null), e));
        }
    }

    private void fail(Response response) {
        // Cleared again for paths that skip onReply, such as the listener's connection error.
        connection = null;
        if (!quiet) {
            // The alert comes before the callback, so a caller's own handling runs after it.
            FriendsStore.showError(response);
        }
        if (callback != null) {
            callback.onFailure(this, response);
        }
    }
}
