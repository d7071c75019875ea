package com.lanteza.meter;

/**
 * A source of locations other than the device's location feed (a replayed run), handing each
 * one to its SampleListener.
 */
abstract class SampleSource {
    private SampleListener listener;

    SampleListener getListener() {
        return listener;
    }

    void setListener(SampleListener listener) {
        this.listener = listener;
    }

    /**
     * The location handed on last, or the first one before any.
     */
    abstract CoordinateConverter peekPrevious();

    abstract void onResume();

    abstract void onPause();
}
