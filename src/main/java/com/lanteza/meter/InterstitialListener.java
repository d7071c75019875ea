package com.lanteza.meter;

/**
 * Hears whether an interstitial ad loaded. The ads SDK is a stand-in here (stubs/app/ads): no ad
 * list is ever collected and no ad loads.
 */
abstract class InterstitialListener extends app.ads.InterstitialCallback {
}
