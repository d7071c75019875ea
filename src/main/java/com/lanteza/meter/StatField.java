package com.lanteza.meter;

/**
 * One cell of a stopwatch statistics pane: the metric it shows and the color of its value. It is
 * saved with the pane, one JSON object a cell.
 */
final class StatField implements JsonWritable {

    private MetricField metric = MetricField.None;
    private ColorChoice colorType = ColorChoice.None;

    /**
     * The color a choice paints a value in: BlackOrWhite (and None) is the one readable on the
     * background, which a watch always has black.
     */
    static int colorFor(ColorChoice choice, boolean blackBackground, DeviceKind device) {
        boolean dark = blackBackground || device == DeviceKind.Watch;
        switch (choice == null ? ColorChoice.None : choice) {
            case Red:
                return ThemeColors.red;
            case Orange:
                return ThemeColors.orange;
            case Yellow:
                return ThemeColors.yellow;
            case Green:
                return ThemeColors.green;
            case Blue:
                return ThemeColors.blue;
            case Purple:
                return ThemeColors.violet;
            case White:
                return ThemeColors.whiteBackground;
            case Black:
                return ThemeColors.blackBackground;
            default:
                return dark ? ThemeColors.swatchOnBlack : ThemeColors.swatchOnWhite;
        }
    }

    MetricField getMetric() {
        return metric;
    }

    void setMetric(MetricField metric) {
        this.metric = metric != null ? metric : MetricField.None;
    }

    MetricField getKind() {
        return getMetric();
    }

    void setKind(MetricField kind) {
        setMetric(kind);
    }

    /** The title of the metric shown. */
    String getValue() {
        return metric == MetricField.None ? "" : AppUtils.metricTitle(metric);
    }

    ColorChoice getColorType() {
        return colorType;
    }

    void setColorType(ColorChoice colorType) {
        this.colorType = colorType != null ? colorType : ColorChoice.None;
    }

    ColorChoice getUnit() {
        return getColorType();
    }

    /** Settles the color after a metric change: an empty cell has none, a filled one at least black or white. */
    void finish() {
        if (metric == MetricField.None) {
            colorType = ColorChoice.None;
        } else if (colorType == ColorChoice.None) {
            colorType = ColorChoice.BlackOrWhite;
        }
    }

    void commit() {
        finish();
    }

    @Override
    public void writeTo(JsonWriter writer) {
        writer.encodeInt(metric.getValue(), "kStatMetric");
        writer.encodeInt(colorType.getValue(), "kStatColor");
    }

    @Override
    public void readFrom(JsonValueReader reader) {
        setMetric(MetricField.fromValue(reader.getInt("kStatMetric")));
        setColorType(ColorChoice.fromValue(reader.getInt("kStatColor")));
    }

    void restoreFrom(JsonValueReader reader) {
        readFrom(reader);
    }
}
