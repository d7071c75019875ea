/*
 * Downloads one address at a time into a new temporary file and reports through a
 * DownloadListener. onStart comes once the connection is set up. onComplete follows a 200
 * response, and onFailure follows any other status, an error, or a failure to open or start. The
 * file, the server's content type and the last path segment can still be read afterwards.
 */
package com.lanteza.meter;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Downloads a web address into a local temporary file, for import.
 */
final class UrlDownloader {

    /**
     * onComplete hands on to onSuccess, so a listener overrides either.
     */
    static abstract class DownloadListener {
        void onStart(UrlDownloader downloader) {
        }

        void onComplete(UrlDownloader downloader) {
            onSuccess(downloader);
        }

        void onSuccess(UrlDownloader downloader) {
        }

        void onFailure(UrlDownloader downloader) {
        }
    }

    private HttpConnection connection;
    private File file;
    private String mimeType;
    private String displayName;

    UrlDownloader(Context context) {
    }

    /**
     * A failure to start is reported as a failure.
     */
    void download(String url, final DownloadListener listener) {
        // Any running download is cancelled first, so one downloader drives only one connection.
        cancel();
        file = AppUtils.uniqueFile("d%d.download", false);
        displayName = Uri.parse(url).getLastPathSegment();
        connection = HttpConnection.open(url, false, new HttpConnection.ConnectionListener() {
            @Override
            void onResponse(HttpConnection started, int statusCode, Map headers) {
                Object type = headers != null ? headers.get("Content-Type") : null;
                // A header held as a list gives its first entry; any other non-null value is
                // turned into text.
                if (type instanceof List && !((List) type).isEmpty()) {
                    mimeType = String.valueOf(((List) type).get(0));
                } else if (type != null) {
                    mimeType = type.toString();
                }
            }

            @Override
            void onFinished(HttpConnection finished) {
                // The connection is cleared before the listener runs, so a cancel from inside the
                // listener leaves the finished connection alone.
                connection = null;
                // Only 200 counts as success; a 404 or any other status goes to onFailure.
                if (finished.getStatusCode() == 200) {
                    listener.onComplete(UrlDownloader.this);
                } else {
                    listener.onFailure(UrlDownloader.this);
                }
            }

            @Override
            void onError(HttpConnection failed, Exception error) {
                connection = null;
                ApplicationLog.logFormatted("UrlDownloader download", "exception, %s", error.toString());
                listener.onFailure(UrlDownloader.this);
            }
        });
        // When the connection cannot be opened, onStart is never called.
        if (connection == null) {
            listener.onFailure(this);
            return;
        }
        connection.setDestination(file);
        listener.onStart(this);
        // onStart has already run by this point, so a listener can see onStart followed by
        // onFailure.
        if (!connection.start()) {
            connection = null;
            listener.onFailure(this);
        }
    }

    void cancel() {
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    File getFile() {
        return file;
    }

    /**
     * The type the server named, or null.
     */
    String getMimeType() {
        return mimeType;
    }

    /**
     * The last part of the address's path.
     */
    String getDisplayName() {
        return displayName;
    }
}
