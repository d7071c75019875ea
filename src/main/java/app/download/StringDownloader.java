package app.download;

import android.content.Context;

import java.io.ByteArrayOutputStream;

import app.log.TagLogger;

/**
 * Asynchrously downloads a url to a string
 */
public class StringDownloader {
    private final StringDownloadListener listener;

    public interface StringDownloadListener {
        void onFailed(StringDownloader downloader, UrlDownloader.ErrorType errorType);
        void onProgress(StringDownloader downloader, int progress);
        void onComplete(StringDownloader downloader, String result);
    }

    private final TagLogger log;

    private final UrlDownloader.DownloadListener callbacks = new UrlDownloader.DownloadListener() {
        public void onComplete(UrlDownloader downloader) {
            log.debug("<< onDownloadComplete");
            // The cast holds because the constructor always gives UrlDownloader a
            // ByteArrayOutputStream. Closing that stream at the end of the download leaves its
            // bytes readable.
            ByteArrayOutputStream bytesout = (ByteArrayOutputStream)downloader.getOutput();
            // The bytes are decoded with the platform default charset, not any charset the server
            // declares.
            String result = new String(bytesout.toByteArray());
            listener.onComplete(StringDownloader.this, result);
        }

        public void onFailed(UrlDownloader downloader, UrlDownloader.ErrorType errorType) {
            log.error("<< onDownloadFailed", errorType);
            listener.onFailed(StringDownloader.this, errorType);
        }

        public void onProgress(UrlDownloader downloader, int progress) {
            log.debug("<< onDownloadProgressChanged", progress);
            listener.onProgress(StringDownloader.this, progress);
        }
    };
    private final UrlDownloader downloader;

    /**
     * Performs a download directly to a String.
     * @param url  url to download
     * @param context context for obtaining wake lock
     * @param listener listener for results of operation
     */
    public StringDownloader(String url, Context context, StringDownloadListener listener) {
        this.log = new TagLogger("AsyncStringDownload").withPrefix(url);
        this.listener = listener;
        // The single UrlDownloader is made here, so start() succeeds once per instance. Later
        // calls return DOWNLOAD_IN_PROGRESS.
        this.downloader = new UrlDownloader(url, new ByteArrayOutputStream(), context, callbacks);
    }

    /**
     * Start the download operation.
     * @return result of starting the operation
     */
    public UrlDownloader.StartResult start() {
        log.debug("begin");
        return downloader.start();
    }
}
