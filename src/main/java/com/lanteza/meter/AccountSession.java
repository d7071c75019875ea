package com.lanteza.meter;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Signing out of the friends account.
 */
final class AccountSession {
    private AccountSession() {
    }

    /**
     * Signs out on this device only, or, with localOnly false, also revokes the app's access to
     * the Google account, which signs it out everywhere.
     */
    static void signOut(boolean localOnly, Activity activity) {
        if (!localOnly && SignInHelper.hasGoogleIssuer()) {
            GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).revokeAccess();
        }
        AccountHelper.removeAccount(activity);
    }
}
