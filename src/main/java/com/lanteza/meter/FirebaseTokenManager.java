package com.lanteza.meter;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles and stores the Firebase Cloud Messaging token for this app installation
 */
abstract class FirebaseTokenManager {

    /**
     * All state is static and shared by the whole process; clear() resets it.
     */
    private static String firebaseToken;
    /**
     * Set only after the server accepts the past tokens; while true, applyDeviceToken does nothing
     * until clear().
     */
    private static boolean tokenSynced;
    private static String deviceToken;
    private static FriendsRequest friendsRequest;
    private static NotificationListener stableListener;

    /**
     * Signal that the firebase device token should be updated if it has changed
     */
    static void refreshDeviceToken() {

        applyDeviceToken();
    }

    /**
     * Retrieve the Firebase Cloud Messaging device token
     */
    static void requestToken() {

        fetchFirebaseToken();
    }

    /**
     * Loads the stored device token and subscribes to stability and sign-in notifications.
     */
    static void init() {

        ApplicationLog.logDebug("ABFirebaseMessaging init");

        // Retrieve device token from preferences if present
        SharedPreferences preferences = AppUtils.getPreferences();
        // Without preferences, deviceToken keeps whatever value it already had.
        if (preferences != null)
            deviceToken = preferences.getString("kUserDefaultsDeviceToken", null);

        if (deviceToken != null) {
            ApplicationLog.logFormatted("ABFirebaseMessaging init", "deviceToken=%s", deviceToken);
        } else {
            ApplicationLog.logFormatted("ABFirebaseMessaging init", "deviceToken=%s", "null");
        }

        NotificationListener notificationListener = new NotificationListener() {

            @Override
            public void onNotification(String name, Object body) {

                switch (name) {

                    case "ABApplicationDidBecomeStableNotification":

                        // Fetches only once the app is stable or FriendsManager is ready;
                        // otherwise waits for a later notification.
                        if ((AppState.isStable() || FriendsStore.isReady())) {

                            requestToken();
                        }

                        break;
                    case "SignInNotification":

                        // Signed in: fetch the token if missing, otherwise push it
                        if (firebaseToken == null) {
                            requestToken();
                        } else
                            refreshDeviceToken();

                        break;
                }
            }
        };

        // Only this latest listener is kept, and clear() unsubscribes just that one.
        stableListener = notificationListener;
        NotificationCenter.subscribe("ABApplicationDidBecomeStableNotification", notificationListener);
        NotificationCenter.subscribe("SignInNotification", notificationListener);
    }

    static void clear() {

        NotificationListener listener = stableListener;
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            stableListener = null;
        }

        firebaseToken = null;
        tokenSynced = false;
        deviceToken = null;

        FriendsRequest request = friendsRequest;
        if (request != null) {
            request.cancel();
            friendsRequest = null;
        }
    }

    static String getDeviceToken() {
        return deviceToken;
    }

    // Stores the new device token locally and sends the past token IDs to the server
    private static void applyDeviceToken() {

        // All three must hold, else this returns with no effect; a later stable or sign-in
        // notification calls it again.
        if (!tokenSynced && firebaseToken != null && FriendsStore.isReady()) {

            SharedPreferences preferences = AppUtils.getPreferences();
            if (preferences != null) {

                // One editor serves both the local update and the success callback, which applies
                // it later.
                final SharedPreferences.Editor editor = preferences.edit();

                // Maintain a list of obsolete token IDs for sending to server
                String tokenId = deviceToken;
                if (tokenId != null) {

                    // An unchanged token skips the local update, but the past tokens are still
                    // sent below.
                    if (!tokenId.equals(firebaseToken)) {

                        Set tokenSet = preferences.getStringSet("kUserDefaultsPastDeviceTokenSet", null);

                        // Add existing token to the set of obsolete tokens
                        if (tokenSet != null) {

                            if (!tokenSet.contains(deviceToken)) {

                                // A copy is written because SharedPreferences does not allow
                                // editing the set it returns.
                                Set<String> newSet = new HashSet<String>(tokenSet);
                                newSet.add(deviceToken);
                                editor.putStringSet("kUserDefaultsPastDeviceTokenSet", newSet);
                            }

                        } else {
                            // Maintain first-ever set of obsolete tokens
                            Set<String> newSet = new HashSet<>();
                            newSet.add(deviceToken);
                            editor.putStringSet("kUserDefaultsPastDeviceTokenSet", newSet);
                        }

                        // Update currently stored value
                        editor.putString("kUserDefaultsDeviceToken", firebaseToken);
                        editor.apply();
                        deviceToken = firebaseToken;

                        ApplicationLog.logFormatted("ABFirebaseMessaging updateDeviceToken", "deviceToken=%s", deviceToken != null ? deviceToken : "null");
                    }

                } else {

                    // First token ever: stored without adding anything to the obsolete set.
                    editor.putString("kUserDefaultsDeviceToken", firebaseToken);
                    editor.apply();
                    deviceToken = firebaseToken;

                    ApplicationLog.logFormatted("ABFirebaseMessaging updateDeviceToken", "deviceToken=%s", deviceToken != null ? deviceToken : "null");
                }

                // Send the past token values to the server, clearing the set once it succeeds
                if (AppUtils.isNonEmpty(deviceToken)) {

                    // Read after apply(), whose in-memory update is immediate, so it already holds
                    // a token just marked obsolete.
                    final Set obsoleteTokens = preferences.getStringSet("kUserDefaultsPastDeviceTokenSet", null);

                    // Only one sync request is kept; a newer one replaces the older.
                    if (friendsRequest != null)
                        friendsRequest.cancel();

                    friendsRequest = new FriendsRequest();
                    friendsRequest.setCallback(new FriendsRequest.Callback() {

                        @Override
                        void onFailure(FriendsRequest key, FriendsRequest.Response error) {
                            // tokenSynced stays false, so the next refresh retries the send.
                            error.logError("ABFirebaseMessaging friendsApiFailed");
                        }

                        @Override
                        void onSuccess(FriendsRequest key, JSONObject responseDict) {

                            tokenSynced = true;
                            // The server now holds the past tokens, so the stored set is cleared.
                            editor.remove("kUserDefaultsPastDeviceTokenSet");
                            editor.apply();
                        }
                    });

                    friendsRequest.sendPastTokens(obsoleteTokens);
                }
            }
        }
    }

    // Retrieves the Firebase Cloud Messaging token
    private static void fetchFirebaseToken() {

        FirebaseMessaging.getInstance()
                .getToken().addOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Task task) {

                if (task.isSuccessful()) {

                    // Stored before refreshing, since applyDeviceToken needs a non-null
                    // firebaseToken.
                    firebaseToken = (String) task.getResult();
                    refreshDeviceToken();

                } else {

                    ApplicationLog.logPair("ABFirebaseMessaging updateRegistration", "not successful");
                }
            }
        });
    }
}
