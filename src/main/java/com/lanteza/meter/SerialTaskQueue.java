package com.lanteza.meter;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

/*
 * Serializes tasks: at most one task is running or scheduled at a time.
 * Each task is posted to the main looper; the next one is dispatched
 * when the current one is marked complete with its token.
 */

final class SerialTaskQueue
{
    private final class QueuedTask
    {
        private final Object token;
        private final Runnable runnable;

        QueuedTask(Object token, Runnable runnable)
        {
            this.token = token;
            this.runnable = runnable;
        }
    }

    private final Queue pending = new LinkedList();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Object current = null;

    /**
     * Does nothing while a token is outstanding. Empty polls end the loop, so a drained queue
     * leaves current null.
     */
    private void dispatchNext()
    {
        if (current == null)
        {
            QueuedTask item;
            do
            {
                if (pending.isEmpty())
                {
                    return;
                }
                item = (QueuedTask)pending.poll();

            } while (item == null);

            current = item.token;
            // The runnable is posted, not run inline, so post returns before the task starts, even
            // on the main thread.
            handler.post(item.runnable);
        }
    }

    void post(Object token, Runnable runnable)
    {
        QueuedTask item = new QueuedTask(token, runnable);
        pending.add(item);
        dispatchNext();
    }

    boolean isBusy()
    {
        return current != null;
    }

    /**
     * A runnable already posted still runs; its later complete call is ignored because current is
     * now null.
     */
    void clear()
    {
        pending.clear();
        current = null;
    }

    /**
     * Matching is by identity, and a stale or unknown token is ignored. A task that never
     * completes blocks every task behind it.
     */
    void complete(Object token)
    {
        if (token == current)
        {
            current = null;
            dispatchNext();
        }
    }
}
