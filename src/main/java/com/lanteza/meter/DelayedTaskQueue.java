/*
 * Runs callbacks on the main thread after a delay given in seconds, and keeps each pending one in
 * a list so it can be cancelled. postAfterWith wraps the callback and payload in a Task whose
 * runnable calls the callback and then drops the task from the list. cancelFor and cancelAll
 * remove runnables from the main-thread Handler and from the list together.
 */
package com.lanteza.meter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

class DelayedTaskQueue {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList tasks = new ArrayList();

    // Cancels and removes every pending task that matches the callback or the value.
    void cancelFor(Callback callback, Object value) {
        int i = 0;
        while (i < tasks.size()) {
            Task task = (Task) tasks.get(i);
            // A task matches on an equal callback, on an equal non-null value when the task has a
            // callback, or, when value is null, on a task without a callback. The callback
            // argument must be non-null here.
            if (callback.equals(task.callback)
                    || (value != null && task.callback != null && value.equals(task.payload))
                    || (value == null && task.callback == null)) {
                handler.removeCallbacks(task.runnable);
                tasks.remove(i);
            } else {
                i++;
            }
        }
    }

    void cancelAll() {
        Iterator iterator = tasks.iterator();
        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();
            handler.removeCallbacks(task.runnable);
        }
        tasks.clear();
    }

    void postAfter(double delaySeconds, Callback callback) {
        postAfterWith(delaySeconds, null, callback);
    }

    void postAfterWith(double delaySeconds, Object value, Callback callback) {
        Task task = new Task();
        task.callback = callback;
        task.payload = value;
        task.runnable = new Runnable() {
            @Override
            public void run() {
                task.callback.onResult(task.payload);
                tasks.remove(task);
            }
        };
        tasks.add(task);
        // Seconds become milliseconds by truncation: 1.5 gives 1500 and 0.0009 gives 0.
        handler.postDelayed(task.runnable, (long) (delaySeconds * 1000.0));
    }

    abstract static class Callback {
        abstract void onResult(Object value);
    }

    /** The callback of a task that is done; the same as Callback. */
    abstract static class DoneCallback extends Callback {
    }

    private static final class Task {
        private Callback callback;
        private Object payload;
        private Runnable runnable;
    }
}
