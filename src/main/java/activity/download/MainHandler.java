package activity.download;

import app.threading.MainThreadExecutor;

/**
 * Posts helper callbacks to the main thread, always later and never inline.
 */
public final class MainHandler {

    private MainHandler() {
    }

    public static void post(Runnable task) {
        MainThreadExecutor.INSTANCE.execute(task);
    }
}
