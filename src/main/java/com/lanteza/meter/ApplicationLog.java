/*
 * Appends timestamped lines to a rotating set of four text files in the app's log directory, and
 * sends each line to the crash reporter as well. open() must succeed before anything is written:
 * it sets the shared stream, date format and byte count, and every write method does nothing while
 * the stream is null. Writes always go to applog.01. Once that file would pass 512 KiB, rotate()
 * shifts the files up one index and starts a fresh applog.01. readLog and copyLogsTo read the
 * files back, oldest first.
 */
package com.lanteza.meter;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * ApplicationLog writes timestamped lines to a set of rotating text
 * files and forwards them to crash reporting.
 */
/*package*/ abstract class ApplicationLog {
    /**
     * Returns a constant true, so every line that is written to the file also goes to Crashlytics.
     */
    private static boolean isCrashReportingEnabled () {
        return true;
    }
    static void logDebug(String message) { }
    /**
     * Set by open() and cleared by close(), together with stream.
     */
    private static DateFormat dateFormat;
    /**
     * A null stream means logging is off, so every write method does nothing.
     */
    private static FileOutputStream stream;
    /**
     * Size of applog.01 in bytes. It starts at the file's existing length and is used to decide
     * when to rotate.
     */
    private static long bytesWritten;

    /**
     * Writes a line as the timestamp, a space, then the text. The crash-log copy is prefixed with
     * "AppLog: " and has no timestamp.
     */
    static void logLine(String line) {
        if (stream != null) {
            if(isCrashReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log("AppLog: " + line); }
            byte[] bytes = AppUtils.toBytes(AppUtils.format("%s %s\n",
                    dateFormat.format(Timestamp.now()), line));
            writeBytes(bytes); } }

    /**
     * The file gets "timestamp key, value" and the crash log gets "AppLog: key: value".
     */
    static void logPair(String key, String value) {
        if (stream != null) {
            if(isCrashReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log(
                        AppUtils.format("AppLog: %s: %s", key, value)); }
            byte[] bytes = AppUtils.toBytes(AppUtils.format(
                    "%s %s, %s\n", dateFormat.format(Timestamp.now()), key, value));
            writeBytes(bytes); } }

    // The same log calls under the names that parts of the app call them by.
    static void log(String line) { logLine(line); }

    static void logInfo(String line) { logLine(line); }

    static void logMessage(String key, String value) { logPair(key, value); }

    static void log(String prefix, String format, Object... args) { logFormatted(prefix, format, args); }

    static void logFormat(String prefix, String format, Object... args) { logFormatted(prefix, format, args); }

    /**
     * The caller's format is applied twice, once for each destination, so args are read twice.
     */
    static void logFormatted(String prefix, String format, Object... args) {
        if (stream != null) {
            if(isCrashReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log(
                        AppUtils.format("AppLog: %s: %s", prefix, AppUtils.format(format, args))); }
            byte[] bytes = AppUtils.toBytes(AppUtils.format(
                    "%s %s, %s\n", dateFormat.format(Timestamp.now()), prefix,
                    AppUtils.format(format, args)));
            writeBytes(bytes); } }

    private static void writeBytes(byte[] bytes) {
        // The limit is checked before writing, so a line never spans two files. Example: 524000
        // bytes written plus a 300-byte line gives 524300, which is over 524288, so the files
        // rotate and that line becomes the first 300 bytes of the new applog.01.
        if (bytesWritten + bytes.length > 512 * 1024) rotate();
        try {
            stream.write(bytes);
            stream.flush(); }
        catch (Exception ex) { }
        // The count grows even when write throws.
        bytesWritten += bytes.length; }

    static void open() {
        File file = new File(logFilePath(1));
        try {
            // Opens in append mode, so text from earlier sessions is kept and counted toward
            // rotation.
            stream = new FileOutputStream(file, true);
            bytesWritten = file.length();
            dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", AppUtils.defaultLocale); }
        catch (Exception ex) {
            String msg = AppUtils.format("exception, %s", ex.toString());
            // On failure the stream stays null and logging stays off.
            Log.i(AppUtils.logTag(), msg); } }

    private static String logFilePath(int index) {
        // The index is zero-padded to two digits, so index 1 gives applog.01.
        return AppUtils.format("%s/applog.%02d",
                AppUtils.getLogDirectory(),
                index); }

    static void close() {
        if (stream != null) {
            try { stream.close(); } catch (Exception ex) { } }
        // Cleared outside the try, so logging stops even if close throws. bytesWritten is not
        // reset.
        stream = null;
        dateFormat = null; }

    /**
     * Each frame is written as "    at ..." with no timestamp and is not sent to the crash log. A
     * null or empty stack writes nothing.
     */
    static void logStackTrace(StackTraceElement[] stack) {
        if (stream != null) {
            if (stack != null) {
                if (stack.length > 0) {
                    for (StackTraceElement line : stack) {
                        writeBytes(AppUtils.toBytes(
                                AppUtils.format("    at %s\n", line.toString()))); } } } } }

    static String readLog(int count) {

        final int COUNT = 4;
        ArrayList<String> lines = new ArrayList<>();
        // Reads applog.04 down to applog.01, which is oldest to newest.
        for (int i = COUNT; i >= 1; i--) {
            File file = new File(logFilePath(i));
            if (file.exists()) {
                try {
                    Scanner scanner = new Scanner(file, "UTF-8");
                    while (scanner.hasNextLine()) {
                        // Keeps a sliding window of the newest count lines. With count 3 and lines
                        // a, b, c, d, the result is b, c, d. A count of zero or less makes
                        // remove(0) throw on the empty list, so the result is empty.
                        if (lines.size() >= count) { lines.remove(0); }
                        lines.add(scanner.nextLine()); }
                    scanner.close(); }
                catch (Exception ex) { } } }
        StringBuilder value = new StringBuilder();
        for (String line : lines) { value.append(line).append('\n'); }
        return value.toString(); }

    private static void rotate() {
        try { stream.flush(); stream.close(); } catch (Exception ex) { }
        stream = null;
        final int COUNT = 4;
        // For i = 4, 3, 2 it deletes file i and renames file i-1 onto it. The old applog.04 is
        // dropped and 01 becomes 02.
        for (int i = COUNT; i > 1; i--) {
            File file1 = new File(logFilePath(i - 1));
            File file2 = new File(logFilePath(i));
            file2.delete();
            file1.renameTo(file2); }
        File file = new File(logFilePath(1));
        try {
            stream = new FileOutputStream(file, true);
            // Reset only if the new file opened.
            bytesWritten = 0L; }
        catch (Exception ex) { } }

    static void copyLogsTo (OutputStream outgoing) {
        final int COUNT = 4, SIZE = 8 * 1024;
        try {
            // Copies all existing files oldest first in 8 KiB chunks. Any exception stops the copy
            // silently.
            for (int i = COUNT; i >= 1; i--) {
                File file = new File(logFilePath(i));
                if (file.exists()) {
                    try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[SIZE];
                    final int OFFSET = 0;
                    int bytesRead;
                    while (true) {
                        bytesRead = input.read(buffer, OFFSET, buffer.length);
                        if (bytesRead < 0) break;
                        outgoing.write(buffer, 0, bytesRead); }
                    } } }
        }
        catch (Exception ex) { }
        finally { try { outgoing.close(); } catch (Exception ex) { } } } }
