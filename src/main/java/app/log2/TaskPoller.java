package app.log2;

import android.os.Looper;

/**
 * A Poller that runs a task on each poll.
 */
public class TaskPoller extends Poller {
    private final Runnable task;

    /**
     * The task runs on the main thread.
     */
    public static TaskPoller create(int pollInterval, String taskName, Runnable task) {
        Looper mainLooper = Looper.getMainLooper();

        return new TaskPoller(pollInterval, mainLooper, taskName, task);
    }

    /**
     * Extends Poller.
     *
     * @param interval the polling interval.
     * @param looper   the looper the handler posts to.
     * @param name     the handler name.
     */
    public TaskPoller(int interval, Looper looper, String name, Runnable task) {
        super(interval, looper, name);

        this.task = task;
    }

    @Override
    protected final void onPoll() {
        // A null task is stored as is and throws NullPointerException on the first poll.
        task.run();
    }
}
