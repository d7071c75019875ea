/*
 * Reports fixed false values for the simulated, premium, trial and offline modes and routes
 * feature checks to the inherited gate: isEnabled and isAvailable both call isAllowed, and
 * isUnlocked calls checkTier.
 */
package com.lanteza.meter;

abstract class FeatureFlags extends FeatureGate {
    static boolean isSimulated() {
        return false;
    }

    static boolean isPremium() {
        return false;
    }

    static boolean isTrial() {
        return false;
    }

    static boolean isOffline() {
        return false;
    }

    /** A feature that the tier allows and that is shown. */
    static boolean isEnabled(Feature feature) {
        return isAllowed(feature);
    }

    static boolean isAvailable(Feature feature) {
        return isAllowed(feature);
    }

    static boolean isUnlocked(Feature feature) {
        return checkTier(feature);
    }

    static void setDebugMode(boolean debugMode) {

    }
}
