package app.download;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.log.TagLogger;

/**
 * Downloads a file from a url to a file.
 *
 * Features include a cancel and progress support.
 */
public class FileDownloader {
    private final File file;
    private final String url;
    private final Context context;
    private final FileDownloadListener listener;
    private final TagLogger log;
    private final DownloaderHolder holder = new DownloaderHolder();
    private final int timeoutMillis;

    private static class DownloaderHolder {
        UrlDownloader download;
    }

    private final UrlDownloader.DownloadListener callbacks = new UrlDownloader.DownloadListener() {
        public void onComplete(UrlDownloader downloader) {
            log.debug("<< onDownloadComplete");
            listener.onComplete(FileDownloader.this, file);
        }

        public void onFailed(UrlDownloader downloader, UrlDownloader.ErrorType errorType) {
            // A failed or cancelled download leaves a partial file. That file is removed before
            // the listener is told, and a failed delete is only logged.
            log.debug("<< onDownloadFailed", errorType);

            //If the file exists, delete it.
            if (file.isFile() && !file.delete()) {
                log.error("onDownloadFailed delete FAILED", file);
            }

            listener.onFailed(FileDownloader.this, errorType);
        }

        public void onProgress(UrlDownloader downloader, int progress) {
            log.debug("<< onDownloadProgressChanged", progress);
            listener.onProgress(FileDownloader.this, progress);
        }
    };

    public interface FileDownloadListener {
        void onComplete(FileDownloader fileDownloader, File toFile);
        void onFailed(FileDownloader fileDownloader, UrlDownloader.ErrorType errorType);
        void onProgress(FileDownloader fileDownloader, int progress);
    }

    /**
     * Create a file download
     * @param url url to download from
     * @param file the file to download to
     * @param context context for obtaining wake lock
     * @param listener listener for results oif file download
     */
    public FileDownloader(String url, File file, Context context, FileDownloadListener listener) {
        this(url, file, context, 0, listener);
    }

    /**
     * Create a file download
     * @param url url to download from
     * @param file the file to download to
     * @param context context for obtaining wake lock
     * @param timeoutMillis read and connect timeout in milliseconds
     * @param listener listener for results oif file download
     */
    public FileDownloader(String url, File file, Context context, int timeoutMillis, FileDownloadListener listener) {
        this.log = new TagLogger("AsyncFileDownload").withPrefix(url);
        this.url = url;
        this.file = file;
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    /**
     * Start the download task.
     * @return result of startng the download
     */
    public UrlDownloader.StartResult start() {
        // A failed delete is only logged, since opening the FileOutputStream below truncates an
        // existing file anyway.
        if (file.exists()) {
            if (!file.delete()) {
                log.warn("begin delete FAILED", file);
            }
        }

        try {
            // For a file with no parent, getParentFile() returns null, and the resulting
            // NullPointerException lands in the catch below as FILE_ERROR. The result of mkdirs is
            // not checked. A missing directory then shows up as FileNotFoundException when the
            // stream is opened.
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (Exception e) {
            log.error("begin Exception", e);
            e.printStackTrace();
            return UrlDownloader.StartResult.FILE_ERROR;
        }

        OutputStream output;
        try {
            // UrlDownloader closes this stream when the download ends, which flushes the buffer.
            // The file is therefore complete by the time onComplete runs.
            output = new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            log.error("begin open output stream FAILED", e.getMessage());
            e.printStackTrace();
            return UrlDownloader.StartResult.FILE_ERROR;
        }

        UrlDownloader download = new UrlDownloader(url, output, context, timeoutMillis, callbacks);
        // Each start builds a fresh UrlDownloader and replaces the held one, so cancel() always
        // reaches the latest download. Before the first start, cancel does nothing.
        synchronized (holder) {
            holder.download = download;
        }

        UrlDownloader.StartResult result = download.start();
        if (result == UrlDownloader.StartResult.INVALID_URL_ERROR) {
            try {
                output.close();
            } catch (IOException e) {
                log.error("begin close output stream FAILED", e.getMessage());
            }
        }
        return result;
    }

    public void cancel() {
        log.debug("cancel");

        UrlDownloader download;
        synchronized (holder) {
            download = holder.download;
        }

        if (download != null) {
            download.cancel();
        }
    }
}
