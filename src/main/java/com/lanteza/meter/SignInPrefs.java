package com.lanteza.meter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account the user signed in with: its issuer, e-mail and name, kept in the app properties.
 */
final class SignInPrefs {
    private static final String KEY = "signInAccount";
    private static final String GOOGLE_ISSUER = "https://accounts.google.com";

    private SignInPrefs() {
    }

    /**
     * Null when nobody has signed in.
     */
    static String getIssuer() {
        if (!AppPropertiesStore.has(KEY)) {
            return null;
        }
        JSONObject account = AppPropertiesStore.getJsonObject(KEY);
        return account != null ? account.optString("issuer", null) : null;
    }

    /**
     * Stores a Google account and announces the sign-in.
     */
    static void setAccount(String email, String name) {
        JSONObject account = new JSONObject();
        try {
            account.put("issuer", GOOGLE_ISSUER);
            account.put("email", email);
            account.put("name", name);
        } catch (JSONException ignored) {
        }
        AppPropertiesStore.putJsonObject(account, KEY);
        EventHub.publish("SignInNotification");
    }

    /**
     * Forgets the account; a null value drops the key from the properties.
     */
    static void clearAccount() {
        AppPropertiesStore.putJsonObject(null, KEY);
    }
}
