package app.log2;

import android.os.Looper;

import app.log.LogHelper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calls {@link #onPoll()} at a fixed interval on a named handler and counts
 * the polls. The names of running pollers are tracked in a shared set.
 */
public abstract class Poller {
    /**
     * Shared by all pollers. Two pollers with the same name count once, and stopping either
     * removes the name.
     */
    private static final CopyOnWriteArraySet activePollers = new CopyOnWriteArraySet();

    private static class PollerState {
        int interval;
        long pollCount;
        boolean running;

        PollerState() {
            pollCount = 0;
            running   = false;
        }
    }

    /**
     * Lock order is this (or the pollTask) first, then pollerState. Keep that order to avoid
     * deadlock.
     */
    private final PollerState pollerState;

    private final NamedHandler handler;

    private final Runnable pollTask = new Runnable() {
        @Override
        public synchronized void run() {
            final boolean running;

            synchronized(pollerState) {
                if (running = pollerState.running) {
                    pollerState.pollCount++;
                    // Rescheduling before onPoll() means the next poll is due one interval after
                    // this run started.
                    scheduleNext();
                }
            }

            // onPoll() runs outside the lock. A stop that arrives after the check still lets this
            // one call through.
            if (running) {
                onPoll();
            }
        }
    };

    /**
     * Constructor
     * <p>
     * @param interval the polling interval.
     * @param name  the handler name.
     */
    public Poller(int interval, String name) {
        pollerState = new PollerState();
        pollerState.interval = interval;

        // Binds to the looper of the thread that constructs the poller.
        handler = new NamedHandler(name);
    }

    /**
     * Constructor
     * <p>
     * @param interval the polling interval.
     * @param looper the looper the handler posts to.
     * @param name  the handler name.
     */
    public Poller(int interval, Looper looper, String name) {
        pollerState = new PollerState();
        pollerState.interval = interval;

        handler = new NamedHandler(looper, name);
    }

    /**
     * Schedule the next polling task.
     */
    private void scheduleNext() {
        synchronized(pollerState) {
            // Removing first keeps at most one pending poll in the queue.
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, pollerState.interval);
        }
    }

    public synchronized long getPollCount() {
        synchronized(pollerState) {
            return pollerState.pollCount;
        }
    }

    public synchronized long getElapsedMillis() {
        synchronized(pollerState) {
            // An estimate based on the current interval. For example, 30 polls at 500 ms gives
            // 15000 ms, and changing the interval rescales past polls.
            return pollerState.pollCount * pollerState.interval;
        }
    }

    public synchronized long getElapsedSeconds() {
        return getElapsedMillis() / 1000;
    }

    public synchronized boolean isRunning() {
        synchronized(pollerState) {
            return pollerState.running;
        }
    }

    /**
     * Reset the poll count.
     */
    public synchronized void resetPollCount() {
        synchronized(pollerState) {
            pollerState.pollCount = 0;
        }
    }

    /**
     * Called on each poll while running.
     */
    protected abstract void onPoll();

    public synchronized void restart() {
        restart(false);
    }

    /**
     * Reset and restart.
     */
    public synchronized void restart(boolean now) {
         synchronized(pollerState) {
            // Resets the poll count to 0 and re-registers the name.
            stopPolling();
            startPolling(now);
        }
    }

    public synchronized void setInterval(int milliseconds) {
        synchronized(pollerState) {
            pollerState.interval = milliseconds;

            // Always restarts, so calling this on a stopped poller starts it.
            restart();
        }
    }

    /**
     * Starts polling.
     *
     * @return true if it started, false if already running
     */
    public synchronized boolean startPolling() {
        return startPolling(false);
    }

    public synchronized boolean startPolling(boolean now) {
        synchronized(pollerState) {
            if (!pollerState.running) {
                pollerState.running   = true;
                pollerState.pollCount = 0;

                if (now) {
                    // With now, the first poll runs as soon as the handler gets to it. Otherwise
                    // it runs after one interval.
                    handler.post(pollTask);
                } else {
                    scheduleNext();
                }

                String name  = handler.getName();
                int    count = 0;

                // A duplicate name still starts polling. Only the log message differs.
                if (activePollers.add(name)) {
                    count = activePollers.size();

                    LogHelper.verbose4("Poller", "start", name, count, "pollers running");
                } else {
                    count = activePollers.size();

                    LogHelper.verbose5("Poller", "start", name, "duplicate name", count, "pollers running");
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Stop polling.
     *
     * @return true if it stopped, false if already stopped
     */
    public synchronized boolean stopPolling() {
        synchronized(pollerState) {
            boolean wasRunning = pollerState.running;

            pollerState.running = false;
            // Removes the pending poll. A run already in progress may still call onPoll() once.
            handler.removeCallbacks(pollTask);

            if (wasRunning) {
                activePollers.remove(handler.getName());
                LogHelper.verbose3("Poller", "stop", activePollers.size(), "pollers running");
            }

            return wasRunning;
        }
    }
}
