package com.lanteza.meter;

import android.app.Activity;

/**
 * The account that the friends service runs under: the one the user signed in with.
 */
final class AccountHelper {
    private AccountHelper() {
    }

    static boolean isLoggedIn() {
        return SignInPrefs.getIssuer() != null;
    }

    /**
     * Forgets the account on this device, as after the friends service deleted the user, and
     * announces the sign-out.
     */
    static void removeAccount(Activity activity) {
        if (SignInHelper.hasGoogleIssuer()) {
            SignInHelper.signOut(activity);
        }
        SignInPrefs.clearAccount();
        NotificationCenter.publish("SignOutNotification");
    }
}
