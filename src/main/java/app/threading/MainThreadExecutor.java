package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * An executor which run things on Main Thread
 */
public enum MainThreadExecutor implements Executor {
    INSTANCE;

    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // Always queues onto the main looper, so even a call made on the main thread runs later,
        // not inline.
        mainHandler.post(command);
    }
}
