package blob;

/**
 * The flags a device returns for a blob it received: 0 is success, bit 0 a failure, bit 1 a busy
 * receiver, bit 2 a part out of sequence.
 */
public final class BlobFlags {

    private static final String[] NAMES = {"FAILED", "BUSY", "OUT_OF_SEQUENCE"};

    private BlobFlags() {
    }

    public static boolean isSuccess(int flags) {
        return flags == 0;
    }

    public static String describe(int flags) {
        if (flags == 0) {
            return "SUCCESS";
        }
        StringBuilder sb = new StringBuilder();
        for (int bit = 0; bit < NAMES.length; bit++) {
            if ((flags & (1 << bit)) != 0) {
                sb.append(sb.length() > 0 ? "|" : "").append(NAMES[bit]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "UNKNOWN_" + flags;
    }
}
