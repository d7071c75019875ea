/*
 * Placeholder hooks: init only writes a debug log line, and release, reset and event tracking do
 * nothing.
 */
package com.lanteza.meter;

abstract class TapstreamStubs {
    static void initTapstream() {
        ApplicationLog.logDebug("Tapstream init");
    }

    static void resetTapstream() {
    }

    static void trackTapstreamEvent(String name) {
    }

    static void init() {
        initTapstream();
    }

    static void release() {
        resetTapstream();
    }
}
