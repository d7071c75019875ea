package com.lanteza.meter;

/**
 * Fixed values shared across the app.
 */
final class AppConstants {
    /**
     * The friends service level, which FriendsStore takes over as its own.
     */
    static final int friendsLevel = 1;

    private AppConstants() {
    }
}
