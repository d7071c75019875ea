/*
 * A Runnable that holds a context, unit id, request factory and callback from construction. On run
 * it builds a fresh request and passes it, with the callback, to the f method of a new Bk made for
 * that context and unit id.
 */
package app.ads;

import adrequest.AdRequestFactory;

import android.content.Context;

import com.google.android.gms.internal.ads.Bk;
import com.google.android.gms.internal.ads.mo;

public final class InterstitialLoader implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequestFactory requestBuilder;
    public final InterstitialCallback callback;

    public InterstitialLoader(Context context, String adUnitId, AdRequestFactory requestBuilder, InterstitialCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestBuilder = requestBuilder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = InterstitialLoader.this.context;
        String unitId = InterstitialLoader.this.adUnitId;
        AdRequestFactory requestBuilder = InterstitialLoader.this.requestBuilder;
        InterstitialCallback callback = InterstitialLoader.this.callback;
        try {
            // The request is built inside the try, so an IllegalStateException from building it or
            // from f is caught. It is then handed, labelled "InterstitialAd.load", to the object
            // mo.c returns for the context, and does not leave run.
            new Bk(context, unitId).f(requestBuilder.build(), callback);
        } catch (IllegalStateException e) {
            mo.c(context).a(e, "InterstitialAd.load");
        }
    }
}
