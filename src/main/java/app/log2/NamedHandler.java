/*
 * Handler that prefixes its name with "Handler-" and counts each message it dispatches through a
 * Counter created with that name and 50.
 */
package app.log2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.Counter;

public class NamedHandler extends Handler {
    private final Counter watchdog;

    private final String name;

    /**
     * Binds to the calling thread's looper, so it throws if that thread has none.
     */
    public NamedHandler(String name) {
        this.name = "Handler-" + name;
        watchdog = new Counter(this.name, 50);
    }

    public NamedHandler(Looper looper, String name) {
        super(looper);

        this.name = "Handler-" + name;
        watchdog = new Counter(this.name, 50);
    }

    public static NamedHandler forMainLooper(String name) {
        Looper mainLooper = Looper.getMainLooper();
        return new NamedHandler(mainLooper, name);
    }

    public String getName() {
        return name;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Counted before dispatch, so messages whose handling throws are still counted.
        watchdog.increment();
        super.dispatchMessage(msg);
    }
}
