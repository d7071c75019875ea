/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package app.core;

import com.google.android.gms.internal.ads.Lf;

/**
 * The ads settings: with no ad service to send others, each setting keeps its default.
 */
public final class ConfigRegistry {

    private static final ConfigRegistry INSTANCE = new ConfigRegistry();

    private ConfigRegistry() {
    }

    public static ConfigRegistry get() {
        return INSTANCE;
    }

    public Object getValue(Lf key) {
        return key.getDefaultValue();
    }
}
