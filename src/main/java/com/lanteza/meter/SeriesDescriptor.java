/*
 * Wraps a source series with display settings (name, scale, label, hidden and enabled flags, a
 * value, and min and max indexes) and derives an identity key from them. The sample count and last
 * point are read once in the constructor, so the key keeps describing the series as it was then.
 */
package com.lanteza.meter;

final class SeriesDescriptor {
    private String cachedKey;
    private final String name;
    private final SeriesBase source;
    private final float scale;
    private int value;
    private final int sampleCount;
    private final boolean hidden;
    private boolean enabled;
    private final FloatPoint bounds;
    private final String label;

    private int maxIndex;
    private int minIndex;

    SeriesDescriptor(String serieName, SeriesBase serie, int serieValue, boolean serieHidden, float sampleScale, String sampleLabel) {
        this.name = serieName;
        this.source = serie;
        this.value = serieValue;
        this.hidden = serieHidden;
        this.scale = sampleScale;
        this.enabled = true;
        this.label = sampleLabel;
        // Both indexes start at -1 and change only through their setters.
        this.maxIndex = -1;
        this.minIndex = -1;
        this.sampleCount = serie.size();
        // Last point of the series
        this.bounds = serie.getPoint(this.sampleCount - 1);
    }

    String getKey() {
        if (this.cachedKey == null) {
            // Built on the first call and reused afterwards. A name without text contributes
            // nothing, so the key then starts with the source id, followed by the count and the
            // last point's coordinates with no separators.
            this.cachedKey = AppUtils.formatString("%s%d%d%f%f", new Object[]{AppUtils.hasText(this.name) ? this.name : "", this.source.getId(), Integer.valueOf(this.sampleCount), bounds.xValue, this.bounds.yValue});
        }
        return this.cachedKey;
    }

    int getValue() {
        return this.value;
    }

    String getName() {
        return this.name;
    }

    float getScale() {
        return this.scale;
    }

    boolean isHidden() {
        return this.hidden;
    }

    SeriesBase getSource() {
        return this.source;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    String getLabel() {
        return this.label;
    }

    void setValue(int v) {
        this.value = v;
    }

    void setMaxIndex(int v) {
        this.maxIndex = v;
    }

    void setEnabled(boolean v) {
        this.enabled = v;
    }

    void setMinIndex(int v) {
        this.minIndex = v;
    }
}
