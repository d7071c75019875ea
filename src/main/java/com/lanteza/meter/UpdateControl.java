package com.lanteza.meter;

/** A pane's view that refreshes itself: once, on every update, or until stopped. */
interface UpdateControl {
    void start();

    void startOnce();

    void startContinuous();

    void stop();
}
