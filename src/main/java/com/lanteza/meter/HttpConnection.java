/*
 * Runs one HTTP request through HttpURLConnection on a background thread and reports its outcome
 * to a ConnectionListener on the main thread. open and create rewrite the URL's host from system
 * properties, open the connection with 30-second timeouts and may start it at once; otherwise the
 * caller sets method, headers, body and destination first and then calls start. The background
 * task chains connect, writeRequestBody, readResponseHeaders and readResponseBody, each run only
 * if the one before succeeded and no cancel came, and a failing step keeps its exception in error.
 * The main-thread callback then calls onFinished or onError and hands cleanup to releaseResources
 * on a worker thread.
 */
package com.lanteza.meter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;
import java.util.Map;

final class HttpConnection {
    private ConnectionListener listener;
    /**
     * cancel writes this on the caller's thread and the background loops poll it, so volatile
     * makes the new value visible to them.
     */
    private volatile boolean cancelled;
    /**
     * Stays 0 until readResponseHeaders gets a status from the server.
     */
    private int statusCode;
    private HttpURLConnection connection;
    private URL url;
    /**
     * When both a body array and a body stream are set, writeRequestBody sends only the array.
     */
    private byte[] requestBody;
    private InputStream requestStream;
    private File destinationFile;
    /**
     * start opens this when a destination is set, and its presence makes readResponseBody write to
     * the file instead of memory.
     */
    private FileOutputStream outputFile;
    /**
     * start creates this only when no destination file is set. It selects in-memory reading, while
     * the bytes themselves end up in responseData.
     */
    private ByteArrayOutputStream responseBuffer;
    private byte[] responseData;
    /**
     * A case-insensitive map that readResponseHeaders fills; null until then.
     */
    private Map responseHeaders;
    /**
     * Holds the exception from the step that failed. A non-null value sends the outcome to onError
     * instead of onFinished.
     */
    private Exception error;
    /**
     * Only start sets this, when it launches the background task; isRunning tests it.
     */
    private Timestamp workQueue;
    /**
     * Set when the outcome is delivered or resources are released, and cleared by start;
     * isFinished tests it.
     */
    private Timestamp callbackQueue;

    private HttpConnection() {
    }

    /**
     * Blocks in getResponseCode until the status arrives, then copies every header and passes
     * status and headers to onResponse. Returns false with error set on an IOException, or on a
     * NullPointerException when the connection was already released.
     */
    private boolean readResponseHeaders() {
        boolean success = false;
        try {
            statusCode = connection.getResponseCode();
            // Header names are case-insensitive (HTTP/2 sends them in lower case). Some
            // implementations give the status line, which has no name, at index 0.
            responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            // For example, when index 0 is the unnamed status line its key is null, so copying
            // begins at index 1.
            int i = connection.getHeaderFieldKey(0) == null ? 1 : 0;
            // The first null key ends the headers. A cancel ends the loop early and leaves the map
            // partial.
            while (!cancelled) {
                String key = connection.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                String value = connection.getHeaderField(i);
                responseHeaders.put(key, value);
                ++i;
            }
            if (AppUtils.networkTrace) {
                String contentType = "no content type";
                if (responseHeaders != null) {
                    contentType = (String) responseHeaders.get("Content-Type");
                }
                ApplicationLog.logFormatted("HTTPConnection readResponse", "%d, %s, %s", statusCode, contentType, getUrlString());
            }
            // Clears the memory buffer so only this response's bytes count; a file destination is
            // left alone.
            if (outputFile == null && responseBuffer != null) {
                responseBuffer.reset();
            }
            if (listener != null) {
                // This callback runs on the background thread, not the main thread.
                listener.onResponse(this, statusCode, responseHeaders);
            }
            success = true;
        } catch (IOException ex) {
            error = ex;
        } catch (NullPointerException ex) {
            error = ex;
        }
        return success;
    }

    /**
     * Copies the body in 8192-byte chunks either into the destination file or into responseData,
     * reporting each chunk's size to onData before storing it. Returns false when there is no
     * stream or neither target was prepared, and keeps an IOException in error.
     */
    private boolean readResponseBody() {
        boolean success = false;
        InputStream input = null;
        try {
            try {
                if (connection != null) {
                    input = connection.getInputStream();
                }
            } catch (FileNotFoundException e) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for error
                // statuses such as 404, so the body of that reply is read from the error stream
                // instead.
                if (connection != null) {
                    input = connection.getErrorStream();
                }
            }
            if (input == null) {
                success = false;
            } else if (outputFile != null) {
                byte[] array = new byte[8192];
                while (true) {
                    if (cancelled) {
                        break;
                    }
                    int read;
                    try {
                        read = input.read(array, 0, array.length);
                        // A negative count marks the end of the stream.
                        if (read < 0) {
                            break;
                        }
                    } catch (IllegalStateException ex) {
                        // An IllegalStateException ends the copy quietly, and the body still
                        // counts as read.
                        ApplicationLog.logFormatted("HTTPConnection readResponseBody",
                                "exception, %s", ex.toString());
                        break;
                    }
                    if (listener != null) {
                        listener.onData(this, read);
                    }
                    outputFile.write(array, 0, read);
                }
                // Closing flushes the file. Success is reported even when a cancel cut the body
                // short.
                outputFile.close();
                success = true;
            } else if (responseBuffer != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] array = new byte[8192];
                while (true) {
                    if (cancelled) {
                        break;
                    }
                    int read;
                    try {
                        read = input.read(array, 0, array.length);
                        if (read < 0) {
                            break;
                        }
                    } catch (IllegalStateException ex) {
                        ApplicationLog.logFormatted("HTTPConnection readResponseBody",
                                "exception, %s", ex.toString());
                        break;
                    }
                    if (listener != null) {
                        listener.onData(this, read);
                    }
                    byteArrayOutputStream.write(array, 0, read);
                }
                input.close();
                // After a cancel this holds only the bytes read so far.
                responseData = byteArrayOutputStream.toByteArray();
                success = true;
            } else {
                success = false;
            }
        } catch (IOException ex) {
            error = ex;
        } finally {
            // Runs on every path, so the stream is closed even after a failed write.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }
        }
        return success;
    }

    /**
     * Builds the code, then " - " and the localized description, then " - " and the reason,
     * skipping either part that is missing. localizedString is asked for keys such as
     * "HTTPStatus404", and getting the key itself back means there is no translation. For 404 with
     * no translation and reason "Not Found" the result is "404 - Not Found".
     */
    static String describeStatus(int code, String reason) {
        String result = AppUtils.format("%d", code);

        String key = AppUtils.format("HTTPStatus%d", code);
        String desc = AppUtils.localizedString(key);
        if (desc != null && desc.equals(key)) {
            desc = null;
        }
        if (desc != null) {
            result = result + AppUtils.format(" - %s", desc);
        }
        if (reason != null) {
            result = result + AppUtils.format(" - %s", reason);
        }
        return result;
    }

    /**
     * Sends the body, if any, through the connection's output stream. Returns true when there is
     * nothing to send, after the whole array is written, at the end of the stream, or on a cancel,
     * which leaves a partial body. Returns false with error set when the output stream can't be
     * opened or a read or write fails.
     */
    private boolean writeRequestBody() {
        if (requestBody == null && requestStream == null) {
            return true;
        }
        DataOutputStream outputStream = null;
        try {
            outputStream = new DataOutputStream(connection.getOutputStream());
        } catch (IOException ex) {
            error = ex;
        }
        if (outputStream != null) {
            if (requestBody != null) {
                try {
                    outputStream.write(requestBody);
                    return true;
                } catch (IOException ex) {
                    error = ex;
                }
            } else if (requestStream != null) {
                try {
                    byte[] array = new byte[8192];
                    do {
                        if (cancelled) {
                            return true;
                        }
                        int bytesRead = requestStream.read(array, 0, array.length);
                        if (bytesRead < 0) {
                            return true;
                        }
                        outputStream.write(array, 0, bytesRead);
                    } while (true);
                } catch (IOException ex) {
                    error = ex;
                }
            }
        }
        return false;
    }

    /**
     * Marks the connection finished at once. Then, on a worker thread and under this object's
     * lock, it disconnects, closes the destination file and, when clearResponse is true, drops
     * responseData. Because the cleanup runs after this call returns, responseData can still be
     * read for a moment.
     */
    private void releaseResources(final boolean clearResponse) {
        if (callbackQueue == null) {
            callbackQueue = Timestamp.now();
        }
        AppUtils.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                synchronized (HttpConnection.this) {
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                    if (outputFile != null) {
                        try {
                            outputFile.close();
                        } catch (IOException ex) {
                        }
                        outputFile = null;
                    }
                    if (clearResponse && responseData != null) {
                        responseData = null;
                    }
                }
            }
        });
    }

    /**
     * Returns false with error set when connecting throws. A NullPointerException covers a
     * connection that was never opened or was already released.
     */
    private boolean connect() {
        boolean success = false;
        try {
            connection.connect();
            success = true;
        } catch (IOException ex) {
            error = ex;
        } catch (NullPointerException ex) {
            error = ex;
        } catch (IndexOutOfBoundsException ex) {
            error = ex;
        } catch (SecurityException ex) {
            error = ex;
        }
        return success;
    }

    /**
     * Returns null when the URL is malformed, the device is offline, the connection can't be
     * opened or the requested start fails.
     */
    static HttpConnection open(String urlString, boolean start,
            ConnectionListener listener) {
        HttpConnection instance = new HttpConnection();
        if (instance.openUrl(urlString, start, listener)) {
            return instance;
        }
        return null;
    }

    /**
     * Behaves exactly like open.
     */
    static HttpConnection create(String urlString, boolean start, ConnectionListener listener) {
        return open(urlString, start, listener);
    }

    /**
     * The app's own server, Strava's and the weather attribution's can be pointed elsewhere with
     * the settings "lanteza.server", "strava.server" and "weatherkit.server" (system properties
     * such as "http://127.0.0.1:8080", set by the stand-in server of stubs/meterserver):
     * addresses on that host then go there.
     */
    private static String redirect(String urlString) {
        // Applies the three host rewrites in turn. Each one changes the URL only when its property
        // is set and the URL begins with that host.
        return redirect(redirect(redirect(urlString, AppUtils.getDomain(), "lanteza.server"), "www.strava.com", "strava.server"),
                "weatherkit.apple.com", "weatherkit.server");
    }

    private static String redirect(String urlString, String host, String setting) {
        String server = System.getProperty(setting);
        if (server == null || server.isEmpty()) {
            return urlString;
        }
        for (String scheme : new String[] {"https://", "http://"}) {
            String prefix = scheme + host;
            if (urlString.startsWith(prefix)) {
                return server + urlString.substring(prefix.length());
            }
        }
        return urlString;
    }

    /**
     * A URL that is malformed after rewriting gives false with no error recorded.
     */
    private boolean openUrl(String urlString, boolean start,
            ConnectionListener listener) {
        boolean success = false;
        try {
            success = initConnection(new URL(redirect(urlString)), start, listener);
        } catch (MalformedURLException ex) {
        }
        return success;
    }

    /**
     * Returns false when offline, before url and listener are stored. Any exception while opening,
     * including a ClassCastException for a non-HTTP URL, also gives false.
     */
    private boolean initConnection(URL url, boolean start,
            ConnectionListener listener) {
        boolean success = false;
        boolean isOffline = AppUtils.isOffline();
        if (isOffline) {
            return false;
        }
        this.url = url;
        this.listener = listener;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Connect and read each give up after 30 seconds, since these values are milliseconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            if (AppUtils.networkTrace) {
                ApplicationLog.logFormatted("HTTPConnection init", "%s", getUrlString());
            }
            // start runs here only when asked; otherwise the caller must call it after setting up
            // the request.
            if (start) {
                success = start();
            } else {
                success = true;
            }
        } catch (Exception ex) {
        }
        return success;
    }

    Map getHeaders() {
        return this.responseHeaders;
    }

    /**
     * setDoOutput lets writeRequestBody get the output stream. Like the other setters, this has to
     * come before start, because HttpURLConnection rejects such changes once connected.
     */
    void setRequestBody(byte[] body) {
        requestBody = body;
        if (connection != null) {
            connection.setDoOutput(true);
        }
    }

    void setRequestStream(InputStream stream) {
        requestStream = stream;
        if (connection != null) {
            connection.setDoOutput(true);
        }
    }

    /**
     * Fixes the body length, so start skips chunked mode. The bytes written must then match
     * length, or HttpURLConnection raises an error.
     */
    void setContentLength(int length) {
        if (connection != null) {
            connection.setRequestProperty("Content-Length", AppUtils.format("%d", length));
            connection.setFixedLengthStreamingMode(length);
        }
    }

    /**
     * start deletes any existing file at this path before opening it.
     */
    void setDestination(File file) {
        destinationFile = file;
    }

    void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    void setHeader(String name, String value) {
        if (connection != null) {
            connection.setRequestProperty(name, value);
        }
    }

    /**
     * Returns false when there is no connection or HttpURLConnection rejects the method.
     */
    boolean setMethod(String method) {
        try {
            if (connection != null) {
                connection.setRequestMethod(method);
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Needs an opened connection. Picks the streaming mode, prepares the file or memory target and
     * launches the background task. When the destination file can't be opened, it returns false,
     * logs and releases everything.
     */
    boolean start() {
        boolean success = true;
        // -1 selects the default chunk length. Chunked mode is used only for a body with no fixed
        // length.
        String contentLength = connection.getRequestProperty("Content-Length");
        if (contentLength == null && (requestBody != null || requestStream != null)) {
            connection.setChunkedStreamingMode(-1);
        }
        // success turns false first so that a failure to open the file stops the launch.
        if (destinationFile != null) {
            success = false;
            try {
                destinationFile.delete();
                outputFile = new FileOutputStream(destinationFile);
                success = true;
            } catch (IOException ex) {
            }
        } else {
            responseBuffer = new ByteArrayOutputStream();
        }
        if (success) {
            // Makes isRunning true and isFinished false again, and clears any earlier cancel.
            workQueue = Timestamp.now();
            callbackQueue = null;
            cancelled = false;
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        // The && chain stops at the first step that returns false or at the first
                        // cancel seen between steps.
                        if (connect() && !cancelled && writeRequestBody()
                                && !cancelled && readResponseHeaders()) {
                            readResponseBody();
                        }
                    }
                    // Always posted, so the outcome reaches the main thread even when a step
                    // failed or was skipped. If a step returned false without an exception, the
                    // finish branch runs.
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                if (callbackQueue == null) {
                                    callbackQueue = Timestamp.now();
                                }
                                if (AppUtils.networkTrace) {
                                    // Statuses 200 and 201 log a short line; other statuses also
                                    // log a text-like body.
                                    if (statusCode == 200 || statusCode == 201) {
                                        ApplicationLog.logLine("HTTPConnection connectionDidFinishLoading");
                                    } else {
                                        String contentType = "no content type";
                                        if (responseHeaders != null) {
                                            contentType = (String) responseHeaders.get("Content-Type");
                                        }
                                        boolean isText = contentType != null
                                                && (contentType.startsWith("text/")
                                                || contentType.startsWith("application/json")
                                                || contentType.startsWith("application/x-www-form-urlencoded"));
                                        int responseLength = responseData != null ? responseData.length : 0;
                                        String contentText = null;
                                        if (responseLength > 0 && isText) {
                                            contentText = AppUtils.stringFromBytes(responseData);
                                            int contentLength = AppUtils.lengthOf(contentText);
                                            // For example, a 2000-character JSON error body is cut
                                            // to its first 512 characters before logging.
                                            if (contentLength > 512) {
                                                contentText = AppUtils.truncate(contentText, 512);
                                            }
                                        }
                                        if (contentText != null) {
                                            ApplicationLog.logFormatted("HTTPConnection connectionDidFinishLoading", "\n%s", contentText);
                                        }
                                    }
                                    String contentType = "no content type";
                                    if (responseHeaders != null) {
                                        contentType = (String) responseHeaders.get("Content-Type");
                                    }
                                    ApplicationLog.logFormatted("HTTPConnection connectionDidFinishLoading", "%d, %s, %s", statusCode, contentType, getUrlString());
                                }
                                if (listener != null) {
                                    listener.onFinished(HttpConnection.this);
                                }
                                // responseData is kept, so it stays readable after onFinished.
                                releaseResources(false);
                            } else {
                                if (callbackQueue == null) {
                                    callbackQueue = Timestamp.now();
                                }
                                if (AppUtils.networkTrace) {
                                    ApplicationLog.logFormatted("HTTPConnection didFailWithError", "%s, %s",
                                            error.getLocalizedMessage(), getUrlString());
                                }
                                if (listener != null) {
                                    listener.onError(HttpConnection.this, error);
                                }
                                // On failure the partial response is discarded.
                                releaseResources(true);
                            }
                        }
                    });
                }
            });
        } else {
            ApplicationLog.logPair("HTTPConnection start", "start failed");
            releaseResources(true);
        }
        return success;
    }

    /**
     * workQueue is only assigned in start, so this stays true after the request has ended.
     */
    boolean isRunning() {
        return workQueue != null;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getUrlString() {
        if (url != null) {
            return url.toString();
        }
        return null;
    }

    /**
     * Clearing the listener first means no further callback reaches the caller. The flag then
     * stops the background loops at their next check.
     */
    void cancel() {
        listener = null;
        releaseResources(true);
        cancelled = true;
    }

    byte[] getResponseData() {
        return responseData;
    }

    /**
     * Also true after cancel or a failed start, because releaseResources sets callbackQueue.
     */
    boolean isFinished() {
        return callbackQueue != null;
    }

    /**
     * onResponse and onData are called from the background thread, while onFinished and onError
     * are called from the main thread. Only the last two must be implemented.
     */
    static abstract class ConnectionListener {
        void onResponse(HttpConnection connection, int statusCode, Map headers) {
        }

        void onData(HttpConnection connection, int length) {
        }

        abstract void onFinished(HttpConnection connection);

        abstract void onError(HttpConnection connection, Exception error);
    }

    /**
     * A listener whose outcome methods are didFinish and didFail.
     */
    static abstract class ConnectionDelegate extends ConnectionListener {
        void didFinish(HttpConnection connection) {
        }

        void didFail(HttpConnection connection, Exception error) {
        }

        /**
         * Each outcome is forwarded to the matching did method.
         */
        @Override
        void onFinished(HttpConnection connection) {
            didFinish(connection);
        }

        @Override
        void onError(HttpConnection connection, Exception error) {
            didFail(connection, error);
        }
    }
}
