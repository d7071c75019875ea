/*
 * Runs the Google sign-in flow and stores the result. startSignIn launches the sign-in intent with
 * request code 0, asking for e-mail, profile and an ID token for the app variant's client ID;
 * onSignInResult then reads the returned account and saves its e-mail and a display name through
 * SignInPrefs. hasGoogleIssuer later checks the stored issuer.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Google sign-in helpers.
 */
abstract class SignInHelper {

    // OAuth client ID for the running app variant.
    private static String getClientId() {

        String result = null;

        // Walk, Run5K and Cycle each get their own client ID; every other variant gets the default
        // one.
        switch (AppUtils.getAppVariant()) {

            case Walk:
                result = "YOUR_WALK_CLIENT_ID.apps.googleusercontent.com";
                break;
            case Run5K:
                result = "YOUR_RUN5K_CLIENT_ID.apps.googleusercontent.com";
                break;
            case Cycle:
                result = "YOUR_CYCLE_CLIENT_ID.apps.googleusercontent.com";
                break;
            default:
                result = "YOUR_DEFAULT_CLIENT_ID.apps.googleusercontent.com";
                break;
        }

        return(result);
    }

    static void initSignIn() {

        ApplicationLog.logDebug("SignInGoogle init");
    }

    static void reset() {
    }

    static boolean isGoogleIssuer(final String issuer) {

        // Null or any other issuer string, including a differently written one, gives false, since
        // the match is exact.
        return(issuer != null && issuer.equals("https://accounts.google.com"));
    }

    // True if the user signed in with Google.
    static boolean hasGoogleIssuer() {

        return(isGoogleIssuer(SignInPrefs.getIssuer()));
    }

    static void onSignInResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {

                // getResult throws ApiException when sign-in failed, which the catch below turns
                // into an error dialog.
                final GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {

                    // Signed in successfully; store the account's e-mail and name.
                    final String emailAddress = account.getEmail();
                    // Nothing is stored when getEmail() gives an empty value.
                    if (AppUtils.isNotEmpty(emailAddress)) {

                        final String name = account.getDisplayName();
                        // When getDisplayName() is empty, getGivenName() and getFamilyName() are joined to form
                        // the name.
                        final String secondaryName = (AppUtils.isEmpty(name)) ? AppUtils.joinNames(account.getGivenName(), account.getFamilyName()) : name;

                        SignInPrefs.setAccount(emailAddress, secondaryName);
                    }
                }

            } catch (final Exception e) {

                final Exception ex = e;
                // The dialog is posted as an activity action so it is shown with a MeterActivity
                // instance rather than from this static context.
                MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void run(final MeterActivity activity) {
                        FadingAlertDialog diag = new FadingAlertDialog(activity);
                        diag.setTitle("SignInError");
                        diag.setMessage(AppUtils.format(AppUtils.localize("SignInErrorFmt"), AppUtils.getAppName(), ex.toString()));
                        diag.setPositiveButton(AppUtils.localize("OK"));

                        diag.show();
                    }
                });
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {

            // A cancelled sign-in is only logged; nothing stored changes.
            ApplicationLog.logPair("SignInGoogle onActivityResult", "canceled");
        }
        else {

            // Any other result code is logged with its value and otherwise ignored.
            ApplicationLog.logFormatted("SignInGoogle onActivityResult", "resultCode %d", resultCode);
        }

    }

    /**
     * The sign-in result comes back with request code 0; requestIdToken ties the token to the ID
     * from getClientId.
     */
    static void startSignIn(final Activity activity) {

        // Get the configuration for which identities we're interested in.

        final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().requestIdToken(getClientId()).build();

        // Launch the sign-in workflow.

        activity.startActivityForResult(GoogleSignIn.getClient(activity, signInOptions).getSignInIntent(), 0);
    }

    /**
     * Signs out with default options only; the returned task is not awaited, so sign-out finishes
     * asynchronously.
     */
    static void signOut(final Activity activity) {

        final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

        GoogleSignIn.getClient(activity, signInOptions).signOut();
    }
}
