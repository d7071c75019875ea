package com.lanteza.meter;

/**
 * Every flag is fixed false and setDebugMode has no effect.
 */
abstract class FeatureFlags {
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

    static void setDebugMode(boolean debugMode) {

    }
}
