/* Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad is shown. */
package com.google.android.gms.internal.ads;

/**
 * A setting of the ads SDK: its key and its default value.
 */
public final class Lf {

    private final String key;
    private final Object defaultValue;

    public Lf(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
