package log;

import app.log.FormatUtils;

/**
 * Bytes as hex for log lines.
 */
public final class Hex {

    private Hex() {
    }

    public static String toHexString(byte[] data) {
        return FormatUtils.toHexString(data);
    }
}
