/*
 * The download is written beside the target as a .download file and is renamed over the target
 * only after an HTTP 200 with a non-empty body. Any other outcome deletes the partial file. Either
 * way the result is shown in an alert, and abort cancels a transfer still running.
 */
package com.lanteza.meter;

import java.io.File;

/**
 * Fetches a file the support team prepared for this support ID and puts it in place of the local
 * one of that name in the database's folder; for the database file that replaces the database. It
 * starts on construction.
 */
final class FileDownloader {
    private HttpConnection connection;

    FileDownloader(String fileName) {
        final File target = new File(AppUtils.getDatabaseDirectory(false), fileName);
        // Written to getDatabaseDirectory(true) under a .download suffix, so the target stays
        // untouched until a download succeeds.
        final File download = new File(AppUtils.getDatabaseDirectory(true), fileName + ".download");
        String url = AppUtils.format("https://%s/download-support/?supportID=%s&file=%s", AppUtils.getDomain(), AppUtils.supportId, fileName);
        connection = HttpConnection.open(url, false, new HttpConnection.ConnectionListener() {
            @Override
            void onFinished(HttpConnection finished) {
                // Cleared first, so an abort after completion does nothing.
                connection = null;
                if (finished.getStatusCode() == 200 && download.length() > 0) {
                    // If the target is the open database, the database is released before its file
                    // is deleted and replaced.
                    if (target.getPath().equals(SQLStatement.getDatabasePath())) {
                        SQLStatement.release();
                    }
                    target.delete();
                    download.renameTo(target);
                    report("SupportDownloadDatabaseDone");
                } else {
                    download.delete();
                    report("SupportDownloadDatabaseFailed");
                }
            }

            @Override
            void onError(HttpConnection failed, Exception error) {
                connection = null;
                download.delete();
                report("SupportDownloadDatabaseFailed");
            }
        });
        // A null connection means open failed; then nothing starts and no alert is shown.
        if (connection != null) {
            connection.setDestination(download);
            connection.start();
        }
    }

    void abort() {
        if (connection != null) {
            connection.cancel();
            connection = null;
        }
    }

    /**
     * Shows the outcome as an alert on the activity that postActivityAction runs it on; the same
     * keys are used whatever the file name.
     */
    private static void report(final String key) {
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void runOn(MeterActivity activity) {
                FadingAlertDialog dialog = new FadingAlertDialog(activity);
                dialog.setTitle(AppUtils.localize(key));
                dialog.setPositiveButton(AppUtils.localize("OK"));
                dialog.show();
            }
        });
    }
}
