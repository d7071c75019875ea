/*
 * Decides whether an import item is a FIT file by trying the declared MIME type, then the URI's
 * extension, then the file path's extension, stopping at the first match. Only when all three fail
 * and a local file exists does it parse the file with the Garmin FIT decoder.
 */
package com.lanteza.meter;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;

final class FitFileDetector {
    boolean isFitFile(FileImporter.ImportItem item) {
        File file = item.getFile();
        Uri uri = item.getUri();
        String mimeType = item.getMimeType();
        boolean result;
        if (mimeType != null) {
            result = mimeType.equalsIgnoreCase("application/octet-stream+fit");
        } else {
            result = false;
        }
        if (!result && uri != null) {
            String uriFormat = AppUtils.getFileExtension(uri.toString());
            if (uriFormat != null) {
                result = uriFormat.equalsIgnoreCase("fit");
            }
        }
        if (!result && file != null) {
            String fileExt = AppUtils.getFileExtension(file.getAbsolutePath());
            if (fileExt != null) {
                result = fileExt.equalsIgnoreCase("fit");
            }
        }
        // Fall back to checking the header and fully decoding the file contents
        if (!result && file != null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // The integrity check consumes the stream, so a fresh stream is opened for the
                // full decode.
                if (new com.garmin.fit.Decode().checkFileIntegrity(fis)) {
                    fis.close();
                    try (FileInputStream fis2 = new FileInputStream(file)) {
                        com.garmin.fit.Decode session2 = new com.garmin.fit.Decode();
                        session2.read(fis2, new com.garmin.fit.MesgBroadcaster(session2));
                        // Set only if the whole read finishes; any exception from either pass
                        // leaves the result false.
                        result = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
