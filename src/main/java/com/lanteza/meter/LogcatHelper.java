/*
 * Dumps the device log to logcat.txt in the app storage directory and reads it back. Both methods
 * do nothing, and readLogcat returns null, when no storage directory is available.
 */
package com.lanteza.meter;

abstract class LogcatHelper {

    private static String logFilePath() {
        String base = AppUtils.storageDirectory();
        if (base != null) {
            return base + "/logcat.txt";
        }
        return null;
    }

    static void writeLogcat() {
        String filePath = logFilePath();
        if (filePath != null) {
            String command = "logcat -d -v time -f " + filePath;
            try {
                // exec starts the logcat process and returns without waiting for it to finish.
                Runtime.getRuntime().exec(command);
            } catch (Exception e) {
                ApplicationLog.logFormatted("Logcat.logcat", "exception, %s", e.toString());
            }
        }
    }

    static String readLogcat() {
        String filePath = logFilePath();
        if (filePath != null) {
            return AppUtils.readFile(filePath);
        }
        return null;
    }
}
