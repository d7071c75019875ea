/*
 * Runs posted tasks on a dedicated background HandlerThread that it starts and stops itself. start
 * creates the thread and a Handler bound to its looper; post, postDelayed, getHandler and
 * getLooper read those references; stop clears them. Every access to the thread, handler and
 * poller goes through the lock on the shared state object, so callers on any thread see a
 * consistent pair. Posting before start or after stop logs an error and returns false.
 */
package app.log2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import app.log.LogHelper;

public class HandlerThreadPoster {
    /**
     * Holds the mutable thread, handler and poller together so one lock guards all of them; all
     * three are null while stopped.
     */
    private static class ThreadState {
        HandlerThread thread;
        Handler handler;
        Poller poller;
    }

    private final int threadPriority;

    private final String threadName;
    private final String logTag;

    private final ThreadState state;

    public HandlerThreadPoster(String threadName) {
        state = new ThreadState();
        // Without an explicit priority the thread runs at urgent-display priority.
        threadPriority = Process.THREAD_PRIORITY_URGENT_DISPLAY;
        this.threadName = threadName;
        logTag = "HandlerThreadPoster-" + threadName;
    }

    public HandlerThreadPoster(String threadName, int threadPriority) {
        state = new ThreadState();
        this.threadPriority = threadPriority;
        this.threadName = threadName;
        logTag = "HandlerThreadPoster-" + threadName;
    }

    public Handler getHandler() {
        synchronized(state) {
            return state.handler;
        }
    }

    public Looper getLooper() {
        synchronized(state) {
            HandlerThread thread = state.thread;

            // Null before start or after stop.
            return (thread == null) ? null : thread.getLooper();
        }
    }

    public boolean post(Runnable task) {
        synchronized(state) {
            Handler handler = state.handler;

            if (handler == null) {
                LogHelper.error(logTag, "post no handler");
                return false;
            }

            // Returns false from Handler.post if the looper is already quitting.
            return handler.post(task);
        }
    }

    public boolean postDelayed(Runnable task, long delayMillis) {
        synchronized(state) {
            Handler handler = state.handler;

            if (handler == null) {
                LogHelper.error(logTag, "post no handler");
                return false;
            }

            return handler.postDelayed(task, delayMillis);
        }
    }

    /**
     * Starts the handler thread if it is not running yet.
     */
    public HandlerThreadPoster start() {
        synchronized(state) {
            if (state.thread == null) {
                state.thread = new HandlerThread(threadName, threadPriority);
                state.thread.start();

                // HandlerThread.getLooper blocks until the new thread has prepared its looper, so
                // the handler is always bound to that thread.
                state.handler = new Handler(state.thread.getLooper());
            } else {
                LogHelper.warn(logTag, "start already started");
            }
        }

        return this;
    }

    /**
     * Stops polling and quits the handler thread.
     */
    public void stop() {
        synchronized(state) {
            // Polling is stopped first, under the same reentrant lock, so no poller outlives the
            // thread.
            stopPolling();
            HandlerThread thread = state.thread;

            if (thread != null) {
                // quit drops any pending messages without running them.
                thread.quit();

                state.thread = null;
                // Clearing the handler makes later posts fail with false.
                state.handler = null;
            } else {
                LogHelper.warn(logTag, "stop already stopped");
            }
        }
    }

    /**
     * Stop polling.
     */
    public void stopPolling() {
        synchronized(state) {
            Poller poller = state.poller;

            if (poller != null) {
                poller.stopPolling();

                state.poller = null;
            } else {
                LogHelper.debug(logTag, "stopPolling already stopped");
            }
        }
    }
}
