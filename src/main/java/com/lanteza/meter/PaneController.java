package com.lanteza.meter;

/**
 * A pane's view that refreshes its values as its pane asks: continuously, once now, once per
 * attachment, or no more.
 */
interface PaneController {
    void startContinuous();

    void startOnce();

    void startOnlyOnce();

    void stopUpdates();
}
