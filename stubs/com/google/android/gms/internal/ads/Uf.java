/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package com.google.android.gms.internal.ads;

/**
 * Settings of the interstitial close button.
 */
public final class Uf {

    /** The close image: "default", "white" or "black". */
    public static final Lf c1 = new Lf("close_button_image", "default");

    /** Milliseconds over which the close button fades in; 0 shows it at once. */
    public static final Lf d1 = new Lf("close_button_fade_in_ms", 0L);

    /** Whether the fade-in reports its end. */
    public static final Lf e1 = new Lf("close_button_fade_listener", false);

    private Uf() {
    }
}
