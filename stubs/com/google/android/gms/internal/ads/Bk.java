/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package com.google.android.gms.internal.ads;

import android.content.Context;

/**
 * Loads an interstitial ad.
 */
public final class Bk {

    private final String adUnitId;

    public Bk(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads the ad: there is no ad service, so loading fails. */
    public void f(Object adRequest, Object callback) {
        throw new IllegalStateException("no ad service for " + adUnitId);
    }
}
