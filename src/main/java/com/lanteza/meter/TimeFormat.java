package com.lanteza.meter;

/**
 * Durations in seconds as clock text: m:ss, or h:mm:ss from an hour on, or always with hours when
 * hours is set.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(double seconds, boolean hours) {
        long total = Math.round(Math.abs(seconds));
        String sign = seconds < 0.0 && total > 0 ? "-" : "";
        if (hours || total >= 3600) {
            return AppUtils.format("%s%d:%02d:%02d", sign, total / 3600, total / 60 % 60, total % 60);
        }
        return AppUtils.format("%s%d:%02d", sign, total / 60, total % 60);
    }

    static String formatDuration(double seconds, boolean hours) {
        return format(seconds, hours);
    }

    /** A duration that may be missing: "--" for none. */
    static String formatTime(Double seconds, boolean hours) {
        return seconds != null ? format(seconds, hours) : "--";
    }

    /** Time passed, e.g. since an update was sent. */
    static String formatElapsed(double seconds) {
        return format(seconds, false);
    }

    /** "h:mm:ss", "m:ss" or plain seconds to seconds; 0 for text that is no time. */
    static double parse(String text) {
        if (text == null) {
            return 0.0;
        }
        double seconds = 0.0;
        for (String part : text.trim().split(":")) {
            try {
                seconds = seconds * 60.0 + Double.parseDouble(part);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return seconds;
    }
}
