/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/**
 * Reports errors of the ads SDK.
 */
public final class mo {

    private static mo instance;

    private mo() {
    }

    public static synchronized mo c(Context context) {
        if (instance == null) instance = new mo();
        return instance;
    }

    /** Reports an error raised in the named call. */
    public void a(Throwable error, String where) {
        Log.w("Ads", where, error);
    }
}
