/*
 * Graph view of descent over time. reset() sets the axis bounds, padding and labels according to
 * the chosen distance unit. layoutContent() rebuilds the header and footer decorations from the
 * current value range whenever a data set is present.
 */
package com.lanteza.meter;

import android.content.Context;

/*package*/ final class DescentGraph extends MetricGraphView {
    @Override
    GraphType getType() { return GraphType.DescentByTime; }

    @Override
    MetricType getSeriesType() { return MetricType.Descent; }

    @Override
    void reset() {
        super.reset();
        // units comes from setUnits. When it is still null, the padding getters receive null.
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getInset(units));
        setBottomPad(getOffset(units));
        setMaxHeight(getPaceFactor(units));
        setTitle(AppUtils.localize("GraphViewLabelDescent"));
        // Any unit other than miles or kilometres, including null, gets the nautical-mile
        // subtitle.
        if (units == DistanceUnit.Miles) setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        else if (units == DistanceUnit.Kilometers) setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        else setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles")); }

    private DistanceUnit units;

    /*package*/ DescentGraph(Context context) { super(context); }

    void setUnits(DistanceUnit useUnits) { units = useUnits; }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // Built with three decimal places and in portrait mode.
            LineChartRenderer renderer = new SimplePaceMetric(getValueRange(), 3, units, false);
            renderer.setSelected(isDark());
            setHeaderDecoration(renderer);
            DescentSeries series = new DescentSeries(getValueRange(), 3, units, false);
            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(series); }
        else {
            // Without data both decorations are removed, so none from an earlier data set remain.
            setHeaderDecoration(null);
            setFooterDecoration(null); } } }
