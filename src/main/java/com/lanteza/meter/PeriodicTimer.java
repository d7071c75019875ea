/*
 * Wraps the caller's callback in a RepeatingTimer callback that casts the timer back. The cast
 * holds because the wrapper is only handed to this PeriodicTimer's own superclass constructor.
 */
package com.lanteza.meter;

/** A RepeatingTimer whose callback is handed the timer as a PeriodicTimer. */
final class PeriodicTimer extends RepeatingTimer {

    abstract static class TimerCallback {
        abstract void onTick(PeriodicTimer timer);
    }

    abstract static class Callback extends TimerCallback {
    }

    PeriodicTimer(double intervalSeconds, TimerCallback callback) {
        super(intervalSeconds, new RepeatingTimer.TimerCallback() {
            @Override
            void onTick(RepeatingTimer timer) {
                callback.onTick((PeriodicTimer) timer);
            }
        });
    }
}
