package com.lanteza.meter;

/**
 * Connects this device to friends. With an account signed in, it brings the friends list and the
 * shared workouts up to date; without one, an interactive connector opens the sign-in and
 * invitation screen and a silent one does nothing.
 */
final class FriendsConnector {

    private boolean interactive;
    private boolean silent;

    void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    void setSilent(boolean silent) {
        this.silent = silent;
    }

    void start() {
        if (!FriendsStore.isEnabled()) {
            return;
        }
        if (SignInPrefs.getIssuer() != null) {
            FriendsStore.startFriendsListRequest();
            FriendsStore.startSyncRequest(silent);
        } else if (interactive && !silent) {
            FriendsConnectActivity.launch();
        }
    }
}
