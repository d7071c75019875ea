package pioneer;

/**
 * Magnet status codes of a pedal; 2 until the pedal reports one.
 */
public final class MagnetStatus {

    private MagnetStatus() {
    }

    public static String describe(int status) {
        return status == 2 ? "UNKNOWN" : "MagnetStatus(" + status + ")";
    }
}
