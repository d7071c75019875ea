package app.util;

/**
 * Hex text for bytes, and lenient number parsing.
 */
public final class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Two upper case digits, e.g. 0x0A gives "0A".
     */
    public static String toHex(byte b) {
        return new String(new char[]{DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF]});
    }

    /**
     * Two digits a byte, with no separator; "" for null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * The decimal value of the trimmed text, or null when it is none.
     */
    public static Integer toInteger(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInteger(String text) {
        return toInteger(text);
    }

    public static int parseInt(String text, int defaultValue) {
        Integer value = toInteger(text);
        return value != null ? value : defaultValue;
    }

    public static int parseOrDefault(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }
}
