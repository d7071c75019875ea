/*
 * Each read that returns data adds its byte count to a running total and reports that total to the
 * callback. End of stream (-1) and reads that return no bytes report nothing. The callback runs on
 * the reading thread, once per read call.
 */
package com.lanteza.meter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and tells its callback, after each read, how many bytes of the expected
 * total have been read.
 */
final class ProgressInputStream extends FilterInputStream {
    private final int total;
    private final ProgressCallback callback;
    /**
     * Sum of the bytes returned so far; it counts only what callers actually pulled through this
     * stream.
     */
    private int progress;

    ProgressInputStream(InputStream input, int total, ProgressCallback callback) {
        super(input);
        this.total = total;
        this.callback = callback;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) {
            advance(1);
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            advance(count);
        }
        return count;
    }

    private void advance(int count) {
        progress += count;
        if (callback != null) {
            // A total of 0 or less gives a fraction of 0.0 instead of dividing by zero. For
            // example, 250 of 1000 bytes gives 0.25, and reading past the expected total gives a
            // fraction above 1.
            callback.onProgress(this, progress, total, total > 0 ? (double) progress / total : 0.0);
        }
    }

    abstract static class ProgressCallback {
        abstract void onProgress(ProgressInputStream input, int progress, int progressMax, double fraction);
    }
}
