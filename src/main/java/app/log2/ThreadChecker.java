package app.log2;

import android.os.Looper;

import app.log.LogHelper;

public abstract class ThreadChecker {
    /**
     * Assert that the current thread is a worker thread not the main thread.
     */
    public static void assertNotOnMainThread() {
        // Only logs the error and the stack trace. The caller continues.
        if (isMainThread()) {
            LogHelper.error("ThreadChecker", "Worker function on main thread");
            LogHelper.logStackTrace();
        }
    }

    /**
     * @return true if the current thread runs the main looper
     */
    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();

        // A thread without a looper is never reported as the main thread.
        if (myLooper != null) {
            return myLooper.equals(Looper.getMainLooper());
        }

        return false;
    }
}
