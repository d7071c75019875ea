/*
 * Turns an incoming FCM data message into a posted system notification. onMessageReceived reads
 * the kind and text, builds a MeterNotificationBuilder, copies the optional run fields as extras,
 * and posts the result with the type code as the notification id.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class ABFirebaseMessagingService extends FirebaseMessagingService {
    // region FirebaseMessagingService overrides

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The context is needed for the builder and the notification manager; with no context the
        // message is dropped.
        Context context = MeterApplication.getAppContext();

        // The application context may be null

        if (context == null) {
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        String typeString = data.get("notifyKind");
        String textString = data.get("notifyMessage");

        // Both the kind and the text are required; a message missing either one posts nothing.
        if (typeString == null || textString == null) {
            return;
        }

        try {
            int typeCode = Integer.parseInt(typeString);
            NotificationType type = NotificationType.fromCode(typeCode);

            // None means no notification is wanted for this kind.
            if (type == NotificationType.None) {
                return;
            }

            MeterNotificationBuilder builder = new MeterNotificationBuilder(context, type, textString);
            String runUserID = data.get("runUserID");

            if (runUserID != null) {
                builder.putString("runUserID", runUserID);
            }

            String appInstanceIDString = data.get("runAppInstanceIDEncoded");

            if (appInstanceIDString != null) {
                builder.putString("runAppInstanceIDEncoded", appInstanceIDString);
            }

            String runIDString = data.get("runID");

            // A runID that is not a decimal int throws NumberFormatException, which the catch
            // below swallows, so the whole notification is dropped, not just this extra.
            if (runIDString != null) {
                int runID = Integer.parseInt(runIDString);

                builder.putInt("runID", runID);
            }

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Because the type code is the id, a later notification of the same type replaces
                // the earlier one instead of stacking.
                notificationManager.notify(type.getCode(), notification);
            }
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Only defers to the base class; the new token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    // endregion
}
