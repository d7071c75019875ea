/*
 * Provides no-op static hooks for analytics init, sessions, screens and events; each call returns
 * at once and keeps no state.
 */
package com.lanteza.meter;

import android.os.Bundle;

abstract class EventLoggerStubs {
    static void init() {

    }

    static void startSession() {

    }

    static void logScreen(String screenName) {

    }

    static void logEvent(String eventName, Bundle payload) {

    }

    static void stopSession() {

    }
}
