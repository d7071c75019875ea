/*
 * Graph view of power over time. reset() sets fixed padding, height and labels that don't depend
 * on a distance unit. layoutContent() builds a header renderer and a NonScaledGraph footer from
 * the value range when data exists.
 */
package com.lanteza.meter;

import android.content.Context;

/*package*/ final class PowerGraph extends MetricGraphView {
    @Override
    GraphType getType() { return GraphType.PowerByTime; }

    @Override
    MetricType getSeriesType() { return MetricType.Power; }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        // Padding and height come from base-class defaults rather than unit-based values.
        setTopPad(getDefaultHeight());
        setBottomPad(getMinScale());
        setMaxHeight(getPreferredHeight());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setSubtitle(AppUtils.localize("powerMeasurePlu")); }

    /*package*/ PowerGraph(Context context) { super(context); }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // No distance unit applies to power.
            LineChartRenderer renderer = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            renderer.setSelected(isDark());
            setHeaderDecoration(renderer);
            NonScaledGraph series = new NonScaledGraph(getValueRange(), 3, DistanceUnit.None,
                    false);
            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(series); }
        else {
            // Without data both decorations are cleared.
            setHeaderDecoration(null);
            setFooterDecoration(null); } } }
