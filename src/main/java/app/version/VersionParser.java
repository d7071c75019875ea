package app.version;

/**
 * Firmware version names as comparable numbers.
 */
public final class VersionParser {

    private VersionParser() {
    }

    /**
     * "major.minor.patch" as major * 1000000 + minor * 1000 + patch, e.g. "1.3.26" gives 1003026;
     * a missing part counts as 0. Null for text that is not one to three dot-separated numbers
     * below 1000 (the major part excepted).
     */
    public static Integer parseVersionNumber(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            return null;
        }
        int result = 0;
        int scale = 1000000;
        try {
            for (int i = 0; i < parts.length; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || (i > 0 && part >= 1000)) {
                    return null;
                }
                result += part * scale;
                scale /= 1000;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
