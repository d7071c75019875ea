/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.ads;

/**
 * Hears whether an interstitial ad loaded; without an ad service none ever does.
 */
public abstract class InterstitialCallback {
}
