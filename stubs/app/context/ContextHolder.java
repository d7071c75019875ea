/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.context;

import android.content.res.Resources;

/**
 * The ads module's context; this stand-in has no resources of its own.
 */
public final class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private ContextHolder() {
    }

    public static ContextHolder instance() {
        return INSTANCE;
    }

    /** Null: the ads module's resources are not here, so callers use the platform's. */
    public Resources getResources() {
        return null;
    }
}
