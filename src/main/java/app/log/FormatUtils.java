/*
 * Stateless static helpers that turn collections, byte counts, byte arrays, arrays in general and
 * booleans into short strings for logging.
 */
package app.log;

import app.util.Locales;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

public abstract class FormatUtils {

    /**
     * DecimalFormat is not synchronized, so humanReadableSize formats under its lock.
     */
    private static final DecimalFormat countFormat = new DecimalFormat("#,##0");
    private static final double LOG_1024 = Math.log10(1024);
    private static final String UNITS[] = new String[] { "B", "kB", "MB", "GB", "TB" };

    public static String listToString(Collection list) {
        // Each element is followed by a space, so a list of a and b prints as "[a b ]".
        if(list == null) return "null";
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for(Object o : list) {
            builder.append(o).append(" ");
        }
        builder.append(']');
        return builder.toString();
    }

    public static String humanReadableSize(long bytesCount, String zeroString) {
        if(bytesCount <= 0) return zeroString;
        // digitGroups is the floored log base 1024 of the count: 1536 gives 1.06, so 1, and
        // 1536/1024 = 1.5 formats with no decimals and half-even rounding as "2 kB".
        int digitGroups = (int) (Math.log10(bytesCount)/LOG_1024);
        synchronized (countFormat) {
            return countFormat.format(bytesCount/Math.pow(1024, digitGroups))+" "+UNITS[digitGroups];
        }
    }

    public static String toHexString(byte[] data) {
        StringBuilder hexBuilder = new StringBuilder(data.length*2);
        for(byte b : data) {
            // Masking with 0xFF makes negative bytes print as two digits: {10, -1} gives
            // "0x0a,0xff,", keeping the final comma since trim only removes whitespace.
            hexBuilder.append(String.format("0x%02x", b & 0xFF)).append(",");
        }
        return hexBuilder.toString().trim();
    }

    public static String toStringDeep(Object message) {
        // Primitive arrays are not Object[], so byte[] and double[] need their own checks; other
        // primitive arrays fall through to toString.
        if(message instanceof byte[]) return Arrays.toString((byte[]) message);
        if(message instanceof double[]) return Arrays.toString((double[]) message);
        if(message instanceof Object[]) return Arrays.toString((Object[]) message);
        if(message != null) return message.toString();
        return "null";
    }

    public static String okOrFailed(boolean condition) {
        return condition ? "OK" : "FAILED";
    }

    public static String bytesPreview(byte[] message) {
        if(message == null) return "null";
        switch (message.length) {
            case 0: return "[]";
            case 1: return String.format("[%02X]", message[0]);
            case 2: return String.format("[%02X %02X]", message[0], message[1]);
            case 3: return String.format("[%02X %02X %02X]", message[0], message[1], message[2]);
            case 4: return String.format("[%02X %02X %02X %02X]", message[0], message[1], message[2], message[3]);
            case 5: return String.format("[%02X %02X %02X %02X %02X]", message[0], message[1], message[2], message[3], message[4]);
            // Longer arrays show their first five bytes and the full length: 7 bytes print as "[01
            // 02 03 04 05 +7]"; %X on a byte prints a negative value as two unsigned digits, -1 as
            // FF.
            default: return String.format(Locales.locale, "[%02X %02X %02X %02X %02X +%d]",
                    message[0], message[1], message[2], message[3], message[4], message.length);
        }
    }

}
