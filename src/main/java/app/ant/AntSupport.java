package app.ant;

import android.content.Context;

import com.dsi.ant.AntService;

/**
 * Whether this phone can use ANT: it needs the ANT radio service installed, and a phone whose
 * system has the ANT radio library lacks only the services.
 */
public final class AntSupport {

    public enum Availability {
        SUPPORTED,
        MISSING_SERVICES,
        NOT_SUPPORTED
    }

    private static final String RADIO_LIBRARY = "com.dsi.ant.antradio_library";

    private AntSupport() {
    }

    public static Availability getAvailability(Context context) {
        if (AntService.e(context) > 0) {
            return Availability.SUPPORTED;
        }
        String[] libraries = context.getPackageManager().getSystemSharedLibraryNames();
        if (libraries != null) {
            for (String library : libraries) {
                if (RADIO_LIBRARY.equals(library)) {
                    return Availability.MISSING_SERVICES;
                }
            }
        }
        return Availability.NOT_SUPPORTED;
    }
}
