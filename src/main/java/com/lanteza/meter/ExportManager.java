package com.lanteza.meter;

import java.io.File;

/**
 * Exports that are only uploaded, sent or shown are written to the app's private export
 * directory; what an earlier session left there is removed at start and at release. Exports on
 * external storage are the user's and stay.
 */
final class ExportManager {

    private ExportManager() {
    }

    static void init() {
        clearTemporaryExports();
    }

    static void release() {
        clearTemporaryExports();
    }

    private static void clearTemporaryExports() {
        File[] files = new File(AppUtils.getExportDirectory(false)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                ApplicationLog.logFormatted("ExportManager clear", "could not delete %s", file.getName());
            }
        }
    }
}
