/*
 * Builds a system notification for a notification kind and message that opens the app when tapped.
 * The constructor prepares the launch intent and its extras, and putInt and putString can add
 * more. build then wraps that intent in a PendingIntent and adds the app's icon, title and color
 * and the kind's channel and sound. Extra keys are prefixed with the package name.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

final class MeterNotificationBuilder {

    private final NotificationType kind;
    /**
     * Held weakly, so the builder does not keep the context alive; build returns null once the
     * context has been collected.
     */
    private final WeakReference contextRef;
    private final CharSequence message;
    private final Intent intent;
    private static String packagePrefix = null;

    MeterNotificationBuilder(Context context, NotificationType kind, CharSequence message) {
        this.contextRef = new WeakReference(context);
        this.kind = kind;
        this.message = message;
        // The friend kinds open the notification splash screen and reuse an existing instance on
        // top through CLEAR_TOP and SINGLE_TOP. Every other kind opens the main splash screen.
        switch (kind) {
            case FriendsCommentPhoto:
            case FriendsCommentRun:
            case FriendsDone:
            case FriendsStart:
                intent = new Intent(context, SplashNotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_VIEW);
                break;
            default:
                intent = new Intent(context, SplashMainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets the activity start from outside an existing activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message extra is added only for non-empty text, while the kind code is always added.
        if (AppUtils.hasText(message)) {
            intent.putExtra(prefixedKey("notifyMessage"), message);
        }
        intent.putExtra(prefixedKey("notifyKind"), kind.getCode());
    }

    private Context getContext() {
        return this.contextRef != null ? (Context) this.contextRef.get() : null;
    }

    static String prefixedKey(String key) {
        // The prefix is computed once and cached. A key such as notifyKind becomes the package
        // name, a dot, then notifyKind.
        if (packagePrefix == null) {
            packagePrefix = MeterApplication.getAppContext().getPackageName() + ".";
        }
        return packagePrefix + key;
    }

    Notification build() {
        Notification n = null;
        Context context = getContext();
        if (context != null) {
            int resId;
            String title;
            Bitmap bitmap;
            NotificationCompat.Builder builder = null;
            switch (AppUtils.getAppType()) {
                case Walk:
                    bitmap = AppUtils.toBitmap(AppUtils.loadAsset("icon_title_walkmeter.png"));
                    resId = 2131165509;
                    break;
                case Cycle:
                    bitmap = AppUtils.toBitmap(AppUtils.loadAsset("icon_title_cyclemeter.png"));
                    resId = 2131165506;
                    break;
                case Run5K:
                    bitmap = AppUtils.toBitmap(AppUtils.loadAsset("icon_title_runmeter5k.png"));
                    resId = 2131165508;
                    break;
                default:
                    bitmap = AppUtils.toBitmap(AppUtils.loadAsset("icon_title_runmeter.png"));
                    resId = 2131165507;
                    break;
            }
            title = AppUtils.getAppName();
            // The kind code is the request code, so each kind gets its own pending intent.
            // UPDATE_CURRENT replaces the extras of an earlier one of the same kind. Recent
            // Android versions require a mutability flag such as IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), this.kind.getCode(), this.intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The channel is created before the builder uses its id, because notifications on
            // Android 8 and later need an existing channel.
            this.kind.createChannel();
            builder = new NotificationCompat.Builder(context, kind.getChannelId());
            builder.setAutoCancel(true);
            builder.setSmallIcon(resId);
            builder.setLargeIcon(bitmap);
            builder.setContentTitle(title);
            builder.setColor(ThemeColors.getColor(AppUtils.getAppType(), false));
            if (AppUtils.hasText(message)) {
                builder.setContentText(message);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            Uri soundUri = this.kind.getSoundUri();
            if (soundUri != null) {
                builder.setSound(soundUri);
                // Removing DEFAULT_SOUND from the defaults stops the default sound from replacing
                // the custom one, while vibration and lights stay at their defaults.
                builder.setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            builder.setContentIntent(pendingIntent);
            n = builder.build();
        }
        return n;
    }

    /**
     * Extras must be added before build, because the pending intent is made from the intent at
     * that point.
     */
    void putInt(String name, int value) {
        this.intent.putExtra(prefixedKey(name), value);
    }

    void putString(String name, String value) {
        this.intent.putExtra(prefixedKey(name), value);
    }
}
