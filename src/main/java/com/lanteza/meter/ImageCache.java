/*
 * Downloads images one at a time from a queue and keeps each decoded image under both its key and
 * its URL. enqueue adds a request unless one for the same URL is already queued, and starts
 * processQueue if nothing is downloading. processQueue opens a connection for the first queued
 * request. Its callbacks cache the image on success, drop that request from the queue and call
 * processQueue again, so the chain runs until the queue is empty. getImage and removeImage work
 * only on the two maps, and the listener hears of each image stored.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ImageCache {

    /**
     * Notified when an image is successfully downloaded and cached.
     */
    static abstract class ImageLoadListener {
        abstract void onImageLoaded(ImageCache sender, BitmapHolder bmp, String imageKey, String urlString);
    }

    private ImageLoadListener listener = null;
    /**
     * For a loaded image, both maps point at the same BitmapHolder, so removing it from one map
     * does not remove it from the other.
     */
    private Map imagesByKey = new HashMap();
    private Map imagesByUrl = new HashMap();
    /**
     * Pending ImageRequest entries in order. The one being downloaded stays in place until its
     * callback removes it, which keeps enqueue from adding it again.
     */
    private ArrayList queue = new ArrayList();
    private HttpConnection currentDownload = null;
    /**
     * True while a download chain is running; it is set only at the end of processQueue.
     */
    private boolean downloading = false;

    /**
     * Queues the request to cache an image. Multiple requests for the same URL
     * will only result in one download.
     */
    void enqueue(String imageKey, String urlString) {
        // A null or empty URL is ignored. Duplicate detection covers only requests still in the
        // queue, so a URL that already finished is downloaded again.
        if (urlString != null && !urlString.isEmpty()) {
            PendingImage existing = findQueued(urlString);
            if (existing == null) {
                ImageRequest imgRequest = new ImageRequest(imageKey, urlString);
                queue.add(imgRequest);
                if (!downloading) {
                    processQueue();
                }
            }
        }
    }

    /**
     * Retrieves previously loaded images. If the key has no image yet, but the URL was previously loaded, returns the same image from another key.
     * If both parameters have nothing, returns null.
     */
    BitmapHolder getImage(String imageKey, String urlString) {
        BitmapHolder bmp = null;
        // The key is looked up first and the URL map is the fallback, so an image shared by two
        // keys is found through either.
        if (imageKey != null) {
            bmp = (BitmapHolder) imagesByKey.get(imageKey);
        }
        if (bmp == null && urlString != null && !urlString.isEmpty()) {
            bmp = (BitmapHolder) imagesByUrl.get(urlString);
        }
        return bmp;
    }

    void removeImage(String imageKey, String urlString) {
        // The key is removed even when it is null, since HashMap accepts a null key; the URL entry
        // is removed only when AppUtils.hasText accepts the URL.
        imagesByKey.remove(imageKey);
        if ((AppUtils.hasText(urlString))) {
            imagesByUrl.remove(urlString);
        }
    }

    void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    private static final class ImageRequest {
        private final String key;
        private final String url;

        ImageRequest(String key, String url) {
            this.key = key;
            this.url = url;
        }
    }

    /**
     * A snapshot of a queued request with its index at the time findQueued ran; the callers use
     * that index right away to remove the entry.
     */
    private static final class PendingImage {
        private final String key;
        private final String url;
        private final int queueIndex;

        PendingImage(String key, String url, int index) {
            this.key = key;
            this.url = url;
            this.queueIndex = index;
        }
    }

    /**
     * Linear scan that returns the first queued request with an equal URL, or null when none
     * matches.
     */
    private PendingImage findQueued(String urlString) {
        PendingImage result = null;
        ImageRequest request;
        int i, max;
        max = queue.size();
        for (i = 0; i < max; ++i) {
            request = (ImageRequest) queue.get(i);
            if (request.url.equals(urlString)) {
                result = new PendingImage(request.key, request.url, i);
                break;
            }
        }
        return result;
    }

    /**
     * Starts at most one download, for the first request with a non-empty URL, and cancels any
     * connection still held. downloading ends up false when the queue had nothing to start.
     */
    private void processQueue() {
        boolean active = false;
        ImageRequest request;
        int i, max = queue.size();
        if (max > 0) {
            for (i = 0; i < max; ++i) {
                request = (ImageRequest) queue.get(i);
                if (request.url != null && !request.url.isEmpty()) {
                    active = true;
                    if (currentDownload != null) {
                        currentDownload.cancel();
                    }
                    currentDownload = HttpConnection.open(request.url, true, new HttpConnection.ConnectionListener() {
                        @Override
                        void onError(HttpConnection sender, Exception error) {
                            String name = sender.getUrlString();
                            if (error != null) {
                                ApplicationLog.logFormatted("ImageCache image download", "didFail, %s, exception, %s", name, error.getLocalizedMessage());
                            } else {
                                ApplicationLog.logFormatted("ImageCache image download", "didFail, %s", name);
                            }
                            // The failed request is found again by its URL and removed, then the
                            // next request is started.
                            PendingImage pi = findQueued(name);
                            if (pi.queueIndex >= 0) {
                                queue.remove(pi.queueIndex);
                            }
                            processQueue();
                        }

                        @Override
                        void onFinished(HttpConnection sender) {
                            int status = sender.getStatusCode();
                            String contentType = "", t;

                            if (sender.getHeaders() != null) {
                                t = (String) sender.getHeaders().get("Content-Type");
                                if (t != null) {
                                    contentType = t;
                                }
                            }

                            int bytes = 0;
                            byte[] data = sender.getResponseData();
                            if (data != null) {
                                bytes = data.length;
                            }
                            String url = sender.getUrlString();
                            PendingImage pi = findQueued(url);

                            // Only HTTP 200 with a non-empty body is decoded. Any other result is
                            // logged, and the request is still removed below.
                            if (status == 200 && bytes > 0) {
                                if (pi != null) {
                                    BitmapHolder bmp = new BitmapHolder(sender.getResponseData(), contentType);
                                    // An image is cached and announced only if it decodes;
                                    // otherwise a log line records the content type, size and URL.
                                    if (bmp.decodeBitmap() != null) {
                                        String imgKey = pi.key;
                                        String imgUrl = pi.url;
                                        // The key and URL stored come from the queued request, not
                                        // from the connection.
                                        imagesByKey.put(imgKey, bmp);
                                        imagesByUrl.put(imgUrl, bmp);
                                        if (listener != null) {
                                            listener.onImageLoaded(ImageCache.this, bmp, imgKey, imgUrl);
                                        }
                                    } else {
                                        ApplicationLog.logFormatted("ImageCache image download", "cannot load image, contentType=\"%s\", bytes=%d, url=\"%s\"",
                                                contentType, bytes, url);
                                    }
                                }
                            } else {
                                ApplicationLog.logFormatted("ImageCache image download", "failed, status=%d, contentType=\"%s\", bytes=%d, url=\"%s\"",
                                        status, contentType, bytes, url);
                            }

                            // Removing before calling processQueue matters, because otherwise the
                            // next call would start this same URL again.
                            if (pi != null && pi.queueIndex >= 0) {
                                queue.remove(pi.queueIndex);
                            }
                            processQueue();
                        }
                    });
                    break;
                }
            }
        }
        downloading = active;
    }
}
