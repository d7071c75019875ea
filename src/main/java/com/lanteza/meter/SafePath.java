/*
 * Android graphics path that empties itself with reset before the parent finalizer runs; only a
 * TimeoutException is caught and logged, while other throwables propagate.
 */
package com.lanteza.meter;

import android.graphics.Path;

import java.util.concurrent.TimeoutException;

final class SafePath extends Path {
    @Override
    protected void finalize() throws Throwable
    {
        // Clears the path's contents before finalization.
        try {
            this.reset();
            super.finalize();
        } catch (TimeoutException e) {
            ApplicationLog.logFormatted("ABPath.finalize", "exception, %s", e.toString());
        }
    }
}
