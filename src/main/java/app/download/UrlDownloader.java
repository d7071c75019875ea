/*
 * Downloads a URL on a background thread and copies the response body into a caller-supplied
 * stream. start parses the URL, creates the single DownloadThread under the holder lock and
 * acquires a partial wake lock, while cancel sets a flag on that thread and interrupts it. The
 * thread posts progress and its final outcome to a main-looper handler, so listener callbacks run
 * there. The wake lock is released in that final callback. Inside the thread a null ErrorType
 * stands for success.
 */
package app.download;

import android.content.Context;

import app.collections.PartialWakeLock;
import app.log.TagLogger;
import app.log2.NamedHandler;
import app.net.ConnectionOpener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads from a url to an output stream
 */
public class UrlDownloader {
    /**
     * Holds the one DownloadThread per instance, and start and cancel both lock on it.
     */
    private final ThreadHolder holder = new ThreadHolder();
    private final String url;
    private final Context context;
    /**
     * The download thread closes this stream when it finishes, whatever the outcome.
     */
    private final OutputStream output;
    private final PartialWakeLock wakeLock = new PartialWakeLock("AsyncDownload");
    /**
     * Used for both the connect and the read timeout. A value of 0, which the four-argument
     * constructor passes, makes HttpURLConnection wait without limit.
     */
    private final int timeoutMillis;
    private final TagLogger log;
    private final DownloadListener listener;

    public interface DownloadListener {
        void onComplete(UrlDownloader downloader);
        void onFailed(UrlDownloader downloader, ErrorType errorType);
        void onProgress(UrlDownloader downloader, int progress);
    }

    /**
     * CANCELLED covers both the cancel flag and an interrupted read, CONNECTION_TIMEOUT a socket
     * timeout, SERVER_ERROR any status other than 200, and CONNECTION_ERROR any other IOException.
     */
    public enum ErrorType {
        CONNECTION_ERROR,
        SERVER_ERROR,
        CANCELLED,
        CONNECTION_TIMEOUT
    }

    public enum StartResult {
        DOWNLOAD_IN_PROGRESS,
        FILE_ERROR,
        INVALID_URL_ERROR,
        SUCCESS;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    private final class ThreadHolder {
        DownloadThread thread;
    }

    /**
     * begin the download on a background thread
     * @return result of starting the download. SUCCESS if the download was successfully started
     */
    public StartResult start()
    {
        // Parsing first means a malformed URL fails at once with INVALID_URL_ERROR, and no thread
        // or wake lock is created.
        URL parsed = null;
        try {
            parsed = new URL(url);
        }catch(MalformedURLException e) {
            log.error("begin", e.getMessage());
            e.printStackTrace();
            return StartResult.INVALID_URL_ERROR;
        }

        synchronized (holder) {
            // holder.thread is never cleared, so a second start, even after the first download has
            // finished, returns DOWNLOAD_IN_PROGRESS. Each instance downloads only once.
            if (holder.thread != null) {
                log.error("begin already started");
                return StartResult.DOWNLOAD_IN_PROGRESS;
            }

            log.debug("begin starting download", url);
            // The handler is bound to the main looper, so every listener callback arrives on the
            // main thread whichever thread called start.
            holder.thread = new DownloadThread(parsed, NamedHandler.forMainLooper("AsyncDownload"));
            holder.thread.start();
            // The wake lock is held until notifyResult runs after the thread has finished.
            wakeLock.acquire(context);
        }

        return StartResult.SUCCESS;
    }

    /**
     * Cancel the download, only valid if the download is running
     */
    public void cancel () {
        synchronized (holder) {
            // Cancel only signals the thread. The listener later gets onFailed with CANCELLED, or
            // onComplete if the thread had already passed its last check. Called before start, it
            // only logs.
            if (holder.thread != null) {
                log.debug("cancel");
                holder.thread.cancel();
            } else {
                log.error("cancel already cancelled");
            }
        }
    }

    public OutputStream getOutput() {
        return output;
    }

    /**
     * Used inside run to jump straight to the CANCELLED outcome without going through the
     * IOException handlers.
     */
    private static class CancelledException extends Exception {

    }

    private class DownloadThread extends Thread {
        final URL url;
        final NamedHandler handler;
        /**
         * Set by cancel from another thread. It is checked after connect, after the response code
         * and around the read loop, because an interrupt alone does not stop every blocking
         * network call.
         */
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        DownloadThread(URL url, NamedHandler handler) {
            this.url = url;
            this.handler = handler;
        }

        private void notifyResult(final ErrorType result) {
            log.debug("onPostExecute");

            if (wakeLock.isHeld()) wakeLock.release();
            if (result != null) {
                listener.onFailed(UrlDownloader.this, result);
            } else {
                listener.onComplete(UrlDownloader.this);
            }
        }

        private void reportProgress(final int progress) {
            // Progress is posted, not called directly, so it reaches the listener on the main
            // looper, queued ahead of the final result that is posted later.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(UrlDownloader.this, progress);
                }
            });
        }

        public void cancel() {
            cancelled.set(true);
            // The interrupt can make a blocked read throw InterruptedIOException, and the read
            // loop also sees it through Thread.interrupted().
            interrupt();
        }

        @SuppressWarnings("ConstantConditions")
        public void run() {
            log.debug("run");

            HttpURLConnection conn = null;
            InputStream input = null;
            ErrorType result;

            try {
                conn = ConnectionOpener.open(url);
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);
                conn.connect();

                if (cancelled.get()) throw new CancelledException();

                int resp = conn.getResponseCode();

                if (cancelled.get()) throw new CancelledException();

                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // ends as SERVER_ERROR without reading the body.
                if (resp != 200) {
                    String respMsg = conn.getResponseMessage();
                    log.error("run invalid response code", resp, respMsg, url);
                    result = ErrorType.SERVER_ERROR;
                } else {
                    reportProgress(0);

                    // This is -1 when the server sends no length, and then only the initial 0
                    // progress is reported.
                    int downloadSize = conn.getContentLength();

                    input = conn.getInputStream();

                    long downloaded = 0;
                    byte[] buffer = new byte[4096];
                    // Starting at -1 means the first chunk's percentage is always reported, and
                    // later ones only when the whole percent rises. A 10000-byte body read in
                    // 4096-byte chunks reports 40, 81 (819200/10000 truncated) and 100. Because
                    // downloaded is a long, 100 * downloaded cannot overflow.
                    int percent = -1;
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        //Thread.interrupted() clears the interrupted status
                        if (Thread.interrupted() || cancelled.get()) throw new CancelledException();

                        downloaded += len;

                        if (downloadSize > 0) {
                            int newPercent = (int)(100 * downloaded / downloadSize);
                            if (newPercent > percent) {
                                percent = newPercent;
                                reportProgress(newPercent);
                            }
                        }
                        // The cancel check comes before this write, so a chunk read after
                        // cancellation is never written.
                        output.write(buffer, 0, len);
                    }

                    if (cancelled.get()) throw new CancelledException();

                    log.debug("run download complete");
                    result = null;
                }
            } catch (SocketTimeoutException e) {
                log.error("run SocketTimeoutException", e);
                result = ErrorType.CONNECTION_TIMEOUT;
            } catch (InterruptedIOException interruptedIO) {
                log.warn("run download cancelled");
                result = ErrorType.CANCELLED;
            } catch(IOException e) {
                log.error("run IOException", e);
                result = ErrorType.CONNECTION_ERROR;
            } catch (CancelledException ex) {
                log.warn("run download cancelled");
                result = ErrorType.CANCELLED;
            } finally {
                // This runs on every path, so the output stream is closed even on failure or
                // cancellation.
                log.debug("run closing");
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        log.error("run close input error", e.getMessage());
                        e.printStackTrace();
                    }
                }
                try {
                    output.close();
                }catch(IOException e) {
                    log.error("run close output error", e.getMessage());
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }

            // notifyResult runs on the main looper, releases the wake lock and then calls exactly
            // one of onFailed or onComplete.
            final ErrorType outcome = result;
            handler.post(new Runnable() {
                public void run() {
                    notifyResult(outcome);
                }
            });
        }
    }

    /**
     * Downloads a file from the specified url to the output stream
     * @param url the url to download
     * @param output the stream to write output to
     * @param context context for obtaining wake lock
     * @param listener listener for results of download
     */
    public UrlDownloader(String url, OutputStream output, Context context, DownloadListener listener) {
        this(url, output, context, 0, listener);
    }

    /**
     * Downloads a file from the specified url to the output stream
     * @param url the url to download
     * @param output the stream to write output to
     * @param context context for obtaining wake lock
     * @param timeoutMillis timeout for connecting and reading, in milliseconds
     * @param listener listener for results of download
     */
    public UrlDownloader(String url, OutputStream output, Context context, int timeoutMillis, DownloadListener listener) {
        this.log = new TagLogger("AsyncDownload").withPrefix(url);
        this.url = url;
        this.output = output;
        this.context = context;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }
}
