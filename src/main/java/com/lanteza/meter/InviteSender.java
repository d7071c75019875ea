package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Invites friends to the signed-in user's friends list by e-mail, text message or the share sheet.
 * The invitation carries a link ending in "invite/" and the user's key, the invite code that
 * FriendInviteHandler reads back when the link is opened.
 */
final class InviteSender {
    private final Activity activity;

    InviteSender(Activity activity) {
        this.activity = activity;
    }

    private static String inviteLink() {
        return AppUtils.format("https://%s/invite/%s", AppUtils.getWebHost(), FriendsStore.getActiveUserKey());
    }

    private static String inviteText() {
        return AppUtils.format(AppUtils.getString("FriendsInviteMessageFmt"), inviteLink());
    }

    void sendEmail() {
        AppUtils.sendEmail(activity, null, AppUtils.getString("FriendsInviteSubject"), inviteText(), null);
        FriendsStore.markInviteEmailTime();
    }

    void sendMessage() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", inviteText());
        AppUtils.startActivitySafely(activity, intent, "message");
        FriendsStore.markInviteMessageTime();
    }

    void shareLink() {
        AppUtils.ShareData data = new AppUtils.ShareData();
        data.subject = AppUtils.getString("FriendsInviteSubject");
        data.text = inviteText();
        AppUtils.startShare(activity, data);
        FriendsStore.markInviteShareTime();
    }
}
