/*
 * Abstract Android chart view that turns a bound PathOverlay into a data-space value range and a
 * set of screen rectangles, then paints a background, two ChartAxis decorations, the data and a
 * right-aligned title. setDataSet does the main work: it derives valueRange from the data's
 * visible bounds or from the configured bounds, calls the subclass hook layoutContent, splits the
 * view into plot, axis and label rectangles, lays out the decorations and requests a redraw. Views
 * with a non-null group key are kept in the static instances list, so graphs that share a key use
 * the same widest axis-label width. reset runs on every attach and creates the paints that setDark
 * and onDraw need, and detaching clears the state and leaves the registry. Static helpers map
 * metric and column choices to GraphType values, localized titles and option tables, and build the
 * concrete subclass for a given GraphType.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract chart view base for exercise metric displays.
 *
 * Manages chart geometry (plot area, axis and label areas), data set binding,
 * unit-aware scaling, and mirrored/normal layout. Subclasses implement
 * layoutContent(), getType() and getSeriesType().
 */
abstract class MetricGraphView extends BaseGraphView {

    /**
     * Callback hooks with empty default bodies, so a subclass overrides only the events it needs.
     * The view keeps the listener only through a WeakReference, so the caller must hold its own
     * strong reference or the callbacks stop once the listener is collected.
     */
    abstract static class Listener {
        void onAttached(MetricGraphView view) {
        }

        void onDetached(MetricGraphView view) {
        }

        void onLaidOut(MetricGraphView view) {
        }
    }

    /**
     * Identifies the concrete graph variant; each subclass returns its own GraphType.
     */
    abstract GraphType getType();

    /**
     * The metric plotted. setDataSet reads it to decide whether a padded vertical range may be
     * pulled back to start at zero.
     */
    abstract MetricType getSeriesType();

    /**
     * Subclass hook invoked from setDataSet after valueRange is final, so an implementation can
     * read getValueRange() and getDataSet().
     */
    abstract void layoutContent();

    float getPreferredHeight() {
        return 200.0f;
    }

    float getDefaultHeight() {
        return 40.0f;
    }

    /**
     * Returns the value stored by setMaxHeight. setDataSet uses it as the bottom of the value
     * range when there is no data or the data is empty.
     */
    float getMaxHeightValue() {
        return maxHeight;
    }

    /**
     * Divides 500 by AppUtils.convertPace(units, 1.0) in double precision before narrowing to
     * float, so the result scales inversely with the unit conversion factor.
     */
    float getMinHeightValue(DistanceUnit units) {
        return (float) (500.0 / AppUtils.convertPace(units, 1.0));
    }

    /**
     * Returns the value stored by setMinWidth. setDataSet uses it as the narrowest horizontal span
     * a non-empty data set may occupy.
     */
    float getMinWidthValue() {
        return minWidth;
    }

    float getMinWidth() {
        return 100.0f;
    }

    /**
     * Left edge of the horizontal range used when there is no data. Stored by setLeftBound.
     */
    float getLeftBoundValue() {
        return leftBound;
    }

    /**
     * Right edge of the horizontal range used when there is no data. Stored by setRightBound.
     */
    float getRightBoundValue() {
        return rightBound;
    }

    /**
     * Despite the name, setDataSet treats this as the minimum vertical span of a non-empty data
     * set, not as padding.
     */
    float getTopPadValue() {
        return topPad;
    }

    /**
     * Despite the name, setDataSet uses this as the top of the value range when there is no data.
     */
    float getBottomPadValue() {
        return bottomPad;
    }

    float getLabelHeight() {
        return 20.0f;
    }

    float getTickLength() {
        return 40.0f;
    }

    float getSpacing() {
        return 20.0f;
    }

    float getSmallGap() {
        return 10.0f;
    }

    float getLargeGap() {
        return 60.0f;
    }

    float getBorderWidth() {
        return 5.0f;
    }

    float getMargin() {
        return 0.0f;
    }

    float getTopMargin() {
        return 60.0f;
    }

    float getMaxGap() {
        return 100.0f;
    }

    float getTitleGap() {
        return 20.0f;
    }

    float getSubtitleGap() {
        return 80.0f;
    }

    /**
     * Same inverse-conversion pattern as the other unit-aware getters: a fixed constant divided by
     * AppUtils.convertSpeed(units, 1.0).
     */
    float getTickSpacing(DistanceUnit units) {
        return (float) (60.0 / AppUtils.convertSpeed(units, 1.0));
    }

    float getSpeedScale(DistanceUnit units) {
        return (float) (1.0 / AppUtils.convertSpeed(units, 1.0));
    }

    float getStepScale(DistanceUnit units) {
        return (float) (1.0 / AppUtils.convertDistance(units, 1.0));
    }

    float getPaceFactor(DistanceUnit units) {
        return (float) (400.0 / AppUtils.convertPace(units, 1.0));
    }

    float getPaceScale(DistanceUnit units) {
        return (float) (5.0 / AppUtils.convertDistance(units, 1.0));
    }

    /**
     * The parameterless overload and the DistanceUnit overload further down both return 100 here,
     * so a subclass that overrides one does not change the other.
     */
    float getInset() {
        return 100.0f;
    }

    /**
     * The base class ignores units and returns zero; unit-aware subclasses can override it.
     */
    float getOffset(DistanceUnit units) {
        return 0.0f;
    }

    float getZeroPad() {
        return 0.0f;
    }

    float getStartValue(DistanceUnit units) {
        return 100.0f;
    }

    float getInset(DistanceUnit units) {
        return 100.0f;
    }

    float getScale(DistanceUnit units) {
        return (float) (100.0 / AppUtils.convertPace(units, 1.0));
    }

    /**
     * Divides 720 by AppUtils.convertTime(units, 1.0), so the result depends on the time
     * conversion for the given unit rather than on a distance conversion.
     */
    float getDistanceScale(DistanceUnit units) {
        return (float) (720.0 / AppUtils.convertTime(units, 1.0));
    }

    float getTimeScale(DistanceUnit units) {
        return (float) (10.0 / AppUtils.convertSpeed(units, 1.0));
    }

    float getMinValue() {
        return 0.0f;
    }

    float getMaxValue() {
        return 100.0f;
    }

    float getMaxTime() {
        return 300.0f;
    }

    float getMaxDistance() {
        return 1000.0f;
    }

    /**
     * The only getters that depend on the device: AppUtils.isTablet picks between two constants
     * here, in getScaledRange and in getGridStep.
     */
    float getMinStep() {
        return AppUtils.isTablet ? 10.0f : 20.0f;
    }

    float getMinRange() {
        return 200.0f;
    }

    float getMaxRange() {
        return 1800.0f;
    }

    float getMediumRange() {
        return 150.0f;
    }

    float getLargeRange() {
        return 5000.0f;
    }

    float getScaledRange() {
        return AppUtils.isTablet ? 25.0f : 80.0f;
    }

    float getBaseValue() {
        return 0.0f;
    }

    float getStepValue() {
        return 100.0f;
    }

    float getFloorValue() {
        return 0.0f;
    }

    float getOriginX() {
        return 0.0f;
    }

    float getOriginY() {
        return 0.0f;
    }

    float getGridStep() {
        return AppUtils.isTablet ? 10.0f : 50.0f;
    }

    float getFullScale() {
        return 100.0f;
    }

    float getMinScale() {
        return 0.0f;
    }

    float getZeroValue() {
        return 0.0f;
    }

    float getNegativeOffset() {
        return -5.0f;
    }

    /**
     * Divides 480 by AppUtils.convertTime(units, 1.0), following the same pattern as
     * getDistanceScale.
     */
    float getWindowSize(DistanceUnit units) {
        return (float) (480.0 / AppUtils.convertTime(units, 1.0));
    }

    /**
     * The bound series. It is null before any data is set, after reset and after detach;
     * computeLabelWidth and onDraw test it before use.
     */
    private PathOverlay dataSet;
    /**
     * Data-space rectangle (left, top, width, height) that onDraw passes to dataSet.draw together
     * with innerRect as the screen target.
     */
    private FloatRect valueRange;
    /**
     * Screen area for the series and its background. It sits beside axisRect, on the left when
     * mirrored is true and on the right otherwise.
     */
    private FloatRect plotRect;
    /**
     * plotRect shrunk by an inset on every side, or plotRect itself when the plot is too small to
     * inset. The data is scaled into this area.
     */
    private FloatRect innerRect;
    /**
     * Full-width strip below the plot, sized from the subtitle font; the header decoration is laid
     * out in it.
     */
    private FloatRect labelRect;
    /**
     * Vertical strip beside the plot that holds axis labels; its width is zero when the data is
     * non-official.
     */
    private FloatRect axisRect;
    /**
     * Laid out in labelRect and drawn before the data, so the series paints over it.
     */
    private ChartAxis headerDecoration;
    /**
     * Laid out in axisRect; computeLabelWidth also asks it for the widest tick label.
     */
    private ChartAxis footerDecoration;
    /**
     * Chooses the horizontal order of plot and axis in setDataSet. reset sets it to true, and it
     * is read only when setDataSet runs.
     */
    private boolean mirrored;
    private boolean dark;
    private String title;
    private String subtitle;
    private float minWidth;
    private float leftBound;
    private float rightBound;
    private float topPad;
    private float bottomPad;
    private float maxHeight;
    /**
     * Non-null keys put the view in the shared registry; views whose keys are equal by equals()
     * share one axis width.
     */
    private String groupKey;
    /**
     * Weak so that the view does not keep its listener reachable; each callback site checks both
     * the reference and its referent for null.
     */
    private WeakReference listenerRef;
    private Paint bgPaint;
    private Paint titlePaint;
    private Paint subtitlePaint;
    private Paint auxPaint;

    /**
     * Density-scaled padding; half of it is added to the label strip height in setDataSet.
     */
    static final float PADDING = AppUtils.dp(4.0f);
    /**
     * Padding applied around the measured sample label before the label strip height is computed.
     */
    static final float BAR_PADDING = AppUtils.dp(2.0f);
    /**
     * Shared by every view and applied to titlePaint in reset; onDraw also measures the title with
     * it.
     */
    static final FontStyle titleFont = AppUtils.createFontStyle(14.0f, true);
    static final FontStyle subtitleFont = AppUtils.createFontStyle(12.0f, true);
    /**
     * Registry shared by all instances in the process. registerInstance adds a view at most once,
     * and removeFromRegistry takes it out on detach or when its key is cleared.
     */
    static final ArrayList instances = new ArrayList();

    MetricGraphView(Context ctx) {
        super(ctx);
    }

    /**
     * Setting a key registers the view and clearing it unregisters it. Switching from one non-null
     * key to another keeps the single registry entry and only changes which group the view
     * matches.
     */
    void setGroupKey(String key) {
        groupKey = key;
        if (key == null) {
            removeFromRegistry();
        } else {
            registerInstance();
        }
    }

    /**
     * Compares by identity with ==, not equals, so one view object is never listed twice. The scan
     * is linear in the number of registered views.
     */
    private void registerInstance() {
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            MetricGraphView view = (MetricGraphView)iter.next();
            if (view == this) {
                return;
            }
        }
        instances.add(this);
    }

    /**
     * Returns every layout field to an empty or default value and rebuilds the paints.
     * onAttachedToWindow calls it, so titles, bounds, decorations and data set before attachment
     * are lost and must be applied after attach.
     */
    void reset() {
        dataSet = null;
        valueRange = FloatRect.empty();
        innerRect = FloatRect.empty();
        plotRect = FloatRect.empty();
        labelRect = FloatRect.empty();
        axisRect = FloatRect.empty();
        headerDecoration = null;
        footerDecoration = null;
        // True places the plot at x = 0 and the axis strip on the right at the next setDataSet.
        mirrored = true;
        title = null;
        subtitle = null;
        minWidth = 0.0f;
        leftBound = 0.0f;
        rightBound = 0.0f;
        topPad = 0.0f;
        bottomPad = 0.0f;
        maxHeight = 0.0f;
        // Re-registers after a detach and re-attach, because onDetachedFromWindow removed the view
        // while leaving groupKey in place.
        if (groupKey != null) {
            registerInstance();
        }
        // The paints are created before setDark runs, because setDark sets colors on all three;
        // calling setDark before the first reset would dereference null paints.
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        titlePaint = new Paint();
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titleFont.applyTo(titlePaint);
        subtitlePaint = new Paint();
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setAntiAlias(true);
        subtitleFont.applyTo(subtitlePaint);
        // Always ends in the light theme, so an earlier setDark(true) does not survive a reset or
        // re-attach.
        setDark(false);
    }

    void setTitle(String value) {
        title = value;
    }

    void setSubtitle(String value) {
        subtitle = value;
    }

    void setLeftBound(float value) {
        leftBound = value;
    }

    void setRightBound(float value) {
        rightBound = value;
    }

    void setTopPad(float value) {
        topPad = value;
    }

    void setBottomPad(float value) {
        bottomPad = value;
    }

    void setMaxHeight(float value) {
        maxHeight = value;
    }

    void setHeaderDecoration(ChartAxis dec) {
        headerDecoration = dec;
    }

    void setFooterDecoration(ChartAxis dec) {
        footerDecoration = dec;
    }

    boolean isDark() {
        return dark;
    }

    /**
     * Uses the same surface color for the view background and for bgPaint, so the plot rectangle
     * drawn first in onDraw matches the area around it. Both text paints get the foreground color
     * of the same theme.
     */
    void setDark(boolean val) {
        dark = val;
        setBackgroundColor(val ? ThemeColors.darkSurface : ThemeColors.lightSurface);
        bgPaint.setColor(val ? ThemeColors.darkSurface : ThemeColors.lightSurface);
        titlePaint.setColor(val ? ThemeColors.darkForeground : ThemeColors.lightForeground);
        subtitlePaint.setColor(val ? ThemeColors.darkForeground : ThemeColors.lightForeground);
    }

    /**
     * Delegates to WorkoutSync and does not set the mirrored field here. Whatever it changes
     * becomes visible only when setDataSet next builds the rectangles.
     */
    void setMirrored(boolean val) {
        WorkoutSync.setMirrored(this, val);
    }

    void resetSeries() {
        WorkoutSync.resetSeries(this);
    }

    /**
     * Passing null gives a reference whose get() returns null, which the callback sites skip, so
     * this also serves to clear the listener.
     */
    void setListener(Listener listener) {
        listenerRef = new WeakReference(listener);
    }

    String getGroupKey() {
        return groupKey;
    }

    void setMinWidth(float value) {
        minWidth = value;
    }

    /**
     * Binds data and rebuilds all layout, in this order: value range, then the subclass hook, then
     * the shared axis width, then the screen rectangles, then the decoration layout, then the
     * redraw. A null or empty data set falls back to the configured bounds; a non-empty one is
     * widened to the configured minimum span.
     */
    void setDataSet(PathOverlay data) {
        float left;
        float right;
        float top;
        float bottom;
        dataSet = data;
        
        FloatRect dataBounds;
        // The visible rectangle is fetched only for non-empty data; the empty rectangle here is
        // never read, because the branch below takes the configured bounds in that case.
        if (data != null && !data.isEmpty()) {
            dataBounds = data.getVisibleRect();
        } else {
            dataBounds = FloatRect.empty();
        }
        
        if (data == null || data.isEmpty()) {
            // No data: horizontal range from the left/right bounds, vertical range from
            // getBottomPadValue down to getMaxHeightValue.
            left = getLeftBoundValue();
            right = getRightBoundValue();
            top = getBottomPadValue();
            bottom = getMaxHeightValue();
        } else {
            left = dataBounds.getLeft();
            right = dataBounds.getRight();
            float dataWidth = right - left;
            // Widens a narrow data span evenly on both sides. Example: data 10..40 with minimum
            // width 100 gives padding (100 - 30) / 2 = 35 and a range of -25..75; because left <
            // 0, it becomes 0..100.
            if (dataWidth < getMinWidthValue()) {
                float padding = (getMinWidthValue() - dataWidth) / 2.0f;
                left -= padding;
                right += padding;
                // When padding would push the start below zero, the window becomes 0 to the
                // minimum width rather than moving both ends by the overshoot.
                if (left < 0.0) {
                    right = getMinWidthValue();
                    left = 0.0f;
                }
            }
            top = dataBounds.getTop();
            bottom = dataBounds.getBottom();
            float dataHeight = bottom - top;
            // Same symmetric widening for the vertical span, with getTopPadValue as the minimum
            // height. Example: values 5..15 with minimum 40 give padding 15 and a range of
            // -10..30.
            if (dataHeight < getTopPadValue()) {
                float padding = (getTopPadValue() - dataHeight) / 2.0f;
                top -= padding;
                bottom += padding;
                // For Altitude, Temperature, Grade and PowerBalance the padded range is kept even
                // when it goes below zero; every other series type is reset to 0..minimum, so
                // -10..30 above becomes 0..40.
                if (getSeriesType() != MetricType.Altitude && getSeriesType() != MetricType.Temperature && getSeriesType() != MetricType.Grade && getSeriesType() != MetricType.PowerBalance) {
                    if (top < 0.0) {
                        bottom = getTopPadValue();
                        top = 0.0f;
                    }
                }
            }
        }
        
        // valueRange is handed to the data set when drawing, with innerRect as the
        // target area.
        valueRange = FloatRect.create(left, top, right - left, bottom - top);
        
        // Caps the range just above a positive threshold: the height becomes (threshold - top) *
        // 1.05. Example: top 0, bottom 250, threshold 200 gives height 210, so the range ends at
        // 210. A range already at or below the threshold is left alone.
        if (data != null && data.getThreshold() > 0.0 && valueRange.getBottom() > data.getThreshold()) {
            valueRange = FloatRect.create(valueRange.getLeft(), valueRange.getTop(), valueRange.getWidth(), (data.getThreshold() - valueRange.getTop()) * 1.05f);
        }
        
        // Runs once valueRange is final but before the rectangles below are rebuilt. A subclass
        // reading plotRect or innerRect here therefore still sees the previous layout.
        layoutContent();
        // View size comes from BaseGraphView.getBounds(), so this method depends on the view
        // having been measured; before layout the sizes below may all be zero.
        float viewWidth = getBounds().getWidth();
        float viewHeight = getBounds().getHeight();
        // 2.5% of the view width. Example: 400 px wide gives 10 px, which becomes the plot inset
        // when the data has icons.
        float contentWidth = 0.025f * viewWidth;
        float maxLabelWidth = 0.0f;
        
        // Graphs sharing a group key share the widest axis label width
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            MetricGraphView other = (MetricGraphView)iter.next();
            // Matching needs a non-null key on both views. The list includes this view if it is
            // registered, and each view measures its label width from its own bounds and footer
            // decoration.
            if (getGroupKey() != null && (other.getGroupKey() != null && other.getGroupKey().equals(getGroupKey())) && other.computeLabelWidth() > maxLabelWidth) {
                maxLabelWidth = other.computeLabelWidth();
            }
        }
        
        // A view without a group key, or a group whose widths are all zero or less, falls back to
        // this view's own label width.
        if (maxLabelWidth <= 0.0) {
            maxLabelWidth = computeLabelWidth();
        }
        
        float axisWidth = 0.0f;
        // The axis strip has width only when there is no data or the data reports isOfficial();
        // otherwise it is zero and the plot takes the full view width.
        if (data == null || data.isOfficial()) {
            axisWidth = maxLabelWidth;
        }
        
        // The label strip height comes from measuring the sample text "25.0" in the subtitle font,
        // growing it by BAR_PADDING, then adding half of PADDING.
        Dimensions labelDims = AppUtils.measureText("25.0", subtitleFont);
        labelDims.grow(BAR_PADDING, BAR_PADDING);
        float labelRectHeight = labelDims.height + PADDING / 2.0f;
        float plotWidth = viewWidth - axisWidth;
        float plotHeight = viewHeight - labelRectHeight;
        
        // Example with a view 400 wide and an axis 50 wide: mirrored gives plot 0..350 and axis
        // 350..400; not mirrored gives axis 0..50 and plot 50..400. Both use the full plot height.
        if (mirrored) {
            plotRect = FloatRect.fromDoubles(0.0, 0.0, plotWidth, plotHeight);
            axisRect = FloatRect.fromDoubles(plotWidth, 0.0, axisWidth, plotHeight);
        } else {
            plotRect = FloatRect.fromDoubles(axisWidth, 0.0, plotWidth, plotHeight);
            axisRect = FloatRect.fromDoubles(0.0, 0.0, axisWidth, plotHeight);
        }
        
        // The default inset is 2 px. Data with icons uses the 2.5%-of-width inset instead, leaving
        // room inside the plot.
        float inset = 2.0f;
        if (data != null && !data.getIcons().isEmpty()) {
            inset = contentWidth;
        }
        
        // If either plot dimension is no more than twice the inset, innerRect is the plotRect
        // object itself. Example: inset 10 and plot height 15 gives no inset at all.
        if (plotRect.getWidth() <= (inset * 2.0) || plotRect.getHeight() <= (inset * 2.0)) {
            innerRect = plotRect;
        } else {
            innerRect = FloatRect.inset(plotRect, inset, inset);
        }
        
        // The label strip starts directly under the plot and spans the whole view width, including
        // the area below the axis strip.
        labelRect = FloatRect.fromDoubles(0.0, plotHeight, viewWidth, labelRectHeight);
        
        // Both decorations are dereferenced whenever data is non-null, so setHeaderDecoration and
        // setFooterDecoration must be called before non-null data is bound. The header gets the
        // label strip and the footer gets the axis strip.
        if (data != null) {
            headerDecoration.layoutItems(labelRect, innerRect, plotRect, this);
            footerDecoration.layoutItems(axisRect, innerRect, plotRect, this);
        }
        
        // Requested only after every rectangle is rebuilt, so a draw never sees a mix of old and
        // new geometry from this call.
        redraw();
    }

    /**
     * Returns the footer's widest tick value when data is bound and that value is positive;
     * otherwise it estimates 5 × 2.5% = 12.5% of the view width. Example: a 400 px view with no
     * data gives 50.
     */
    private float computeLabelWidth() {
        float estimatedWidth = getBounds().getWidth() * 0.025f;
        float labelWidth = 0.0f;
        if (dataSet != null) {
            // Reached only when dataSet is set, and then footerDecoration must be non-null.
            float maxTickValue = footerDecoration.maxTickValue();
            if (maxTickValue > 0.0f) {
                labelWidth = maxTickValue;
            }
        }
        return labelWidth <= 0.0 ? estimatedWidth * 5.0f : labelWidth;
    }

    PathOverlay getDataSet() {
        return dataSet;
    }

    FloatRect getValueRange() {
        return valueRange;
    }

    /**
     * Resets before notifying, so the listener's onAttached sees a clean view and is the place to
     * apply titles, bounds and data.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reset();
        if (listenerRef != null) {
            Listener l = (Listener)listenerRef.get();
            if (l != null) {
                l.onAttached(this);
            }
        }
    }

    /**
     * The listener is told before any field is cleared, so it can still read the data set and
     * state during onDetached.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (listenerRef != null) {
            Listener l = (Listener)listenerRef.get();
            if (l != null) {
                l.onDetached(this);
            }
        }
        dataSet = null;
        valueRange = null;
        innerRect = null;
        plotRect = null;
        labelRect = null;
        axisRect = null;
        headerDecoration = null;
        footerDecoration = null;
        title = null;
        subtitle = null;
        bgPaint = null;
        titlePaint = null;
        subtitlePaint = null;
        auxPaint = null;
        // Leaving the registry stops other views in the group from including this view's label
        // width in their shared axis width.
        removeFromRegistry();
        super.onDetachedFromWindow();
    }

    /**
     * Paint order: plot background, header decoration, footer decoration, the series scaled from
     * valueRange into innerRect, then title and optional subtitle. plotRect must be non-null here;
     * reset makes it an empty rectangle, not null.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(plotRect.toRectF(), bgPaint);
        if (headerDecoration != null) {
            headerDecoration.drawAxis(canvas);
        }
        if (footerDecoration != null) {
            footerDecoration.drawAxis(canvas);
        }
        if (dataSet != null) {
            // valueRange and innerRect are the pair built together by setDataSet; before data is
            // bound no series is drawn.
            dataSet.draw(canvas, valueRange, innerRect);
        }
        float margin = AppUtils.dp(4.0f);
        float lineHeight = AppUtils.dp(14.0f);
        float right = plotRect.getRight();
        float top = plotRect.getTop();
        // The title is right-aligned to the plot: x = plot right - (text width + 4 dp) - 4 dp
        // margin. Example at a scale where 4 dp is 8 px: a 60 px title with plot right 350 starts
        // at 350 - 68 - 8 = 274.
        Dimensions titleDims = AppUtils.measureText(title, titleFont);
        titleDims.width = titleDims.width + AppUtils.dp(4.0f);
        FloatRect titleRect = FloatRect.create(right - titleDims.width - margin, top, titleDims.width, titleDims.height);
        String titleText = title != null ? title : "";
        // drawText takes a baseline y, so the rectangle's bottom edge is passed and the text sits
        // inside the rectangle's height from the plot top.
        canvas.drawText(titleText, titleRect.getLeft(), titleRect.getBottom(), titlePaint);
        // The subtitle is drawn only when it has text, one 14 dp line below the title top, with
        // the same right alignment.
        if (AppUtils.hasText(subtitle)) {
            Dimensions subtitleDims = AppUtils.measureText(subtitle, subtitleFont);
            subtitleDims.width = subtitleDims.width + AppUtils.dp(4.0f);
            FloatRect subtitleRect = FloatRect.create(right - subtitleDims.width - margin, top + lineHeight, subtitleDims.width, subtitleDims.height);
            canvas.drawText(subtitle, subtitleRect.getLeft(), subtitleRect.getBottom(), subtitlePaint);
        }
    }

    /**
     * Notifies after the superclass has laid out, so onLaidOut sees final bounds and is a point at
     * which setDataSet can size its rectangles.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listenerRef != null) {
            Listener l = (Listener)listenerRef.get();
            if (l != null) {
                l.onLaidOut(this);
            }
        }
    }

    /**
     * Lists the axis columns a metric can be plotted against, in display order. The continuously
     * sampled metrics get Time, RunTime and Distance; the average and long metrics get only
     * Distance, matching the Distance-only branches of resolveSeriesType. Any other metric gives
     * an empty list.
     */
    private static ArrayList statsItemsFor(MetricType metric) {
        ArrayList items = new ArrayList();
        switch (metric) {
        case Speed:
        case Pace:
        case SpeedPace:
        case Altitude:
        case Ascent:
        case Descent:
        case Calories:
        case CaloriesRate:
        case HeartRate:
        case CycleCadence:
        case StepCount:
        case StepCadence:
        case Power:
        case PowerBalance:
        case Temperature:
        case WheelSpeed:
        case Automatic:
        case Grade:
            items.add(StatsColumn.Time);
            items.add(StatsColumn.RunTime);
            items.add(StatsColumn.Distance);
            break;
        case AverageSpeed:
        case AveragePace:
        case LongSpeed:
        case LongPace:
            items.add(StatsColumn.Distance);
            break;
        }
        return items;
    }

    /**
     * Builds the metrics offered for selection. Nine are always included; sensor, temperature,
     * pedometer and long/average metrics depend on feature tiers or modes checked at call time.
     * Automatic is not added by this list.
     */
    private static ArrayList availableItems() {
        ArrayList items = new ArrayList();
        items.add(MetricType.Speed);
        items.add(MetricType.Pace);
        items.add(MetricType.SpeedPace);
        items.add(MetricType.Altitude);
        items.add(MetricType.Ascent);
        items.add(MetricType.Descent);
        items.add(MetricType.Calories);
        items.add(MetricType.CaloriesRate);
        items.add(MetricType.Grade);
        if (FeatureFlags.checkTier(Feature.Sensors)) {
            items.add(MetricType.HeartRate);
            items.add(MetricType.WheelSpeed);
            items.add(MetricType.CycleCadence);
            items.add(MetricType.Power);
            items.add(MetricType.PowerBalance);
        }
        // Temperature is offered when either of two features passes its tier check.
        if (FeatureFlags.checkTier(Feature.Rflkt) || FeatureFlags.checkTier(Feature.Weather)) {
            items.add(MetricType.Temperature);
        }
        if (FeatureFlags.checkTier(Feature.Pedometer)) {
            items.add(MetricType.StepCount);
            items.add(MetricType.StepCadence);
        }
        // All four long and average metrics share one gate: either mode 1 or mode 2 enabled.
        if (AppUtils.isModeEnabled(1) || AppUtils.isModeEnabled(2)) {
            items.add(MetricType.LongSpeed);
            items.add(MetricType.LongPace);
            items.add(MetricType.AverageSpeed);
            items.add(MetricType.AveragePace);
        }
        return items;
    }

    /**
     * Creates the concrete view for a graph type. The distance unit of the current activity is
     * read unconditionally first, so a current activity must exist. Pace types reuse the speed
     * classes with setPaceMode(true). Types without a case, including None and every SpeedPace and
     * Automatic type, return null, so a combined SpeedPace type must first go through
     * resolveSpeedOrPace.
     */
    static MetricGraphView createView(GraphType type, Context ctx) {
        DistanceUnit unit = RunModel.getCurrentActivity().getDistanceUnit();
        MetricGraphView view = null;
        switch (type) {
        // The Speed, Pace, Altitude, Ascent, Descent and Grade views get units for every axis; the
        // other metric families get units only in their ByDistance variants.
        case SpeedByTime: {
            SpeedByTimeGraphView v = new SpeedByTimeGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case SpeedByRunTime: {
            SpeedGraphView v = new SpeedGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case SpeedByDistance: {
            SpeedGraphSeries v = new SpeedGraphSeries(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        // Same class as SpeedByTime; only the pace flag differs, and it is set after the units.
        case PaceByTime: {
            SpeedByTimeGraphView v = new SpeedByTimeGraphView(ctx);
            view = v;
            v.setUnits(unit);
            v.setPaceMode(true);
            break;
        }
        case PaceByRunTime: {
            SpeedGraphView v = new SpeedGraphView(ctx);
            view = v;
            v.setUnits(unit);
            v.setPaceMode(true);
            break;
        }
        case PaceByDistance: {
            SpeedGraphSeries v = new SpeedGraphSeries(ctx);
            view = v;
            v.setUnits(unit);
            v.setPaceMode(true);
            break;
        }
        case LongSpeedByDistance: {
            LongSpeedByDistanceGraphView v = new LongSpeedByDistanceGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case LongPaceByDistance: {
            LongSpeedByDistanceGraphView v = new LongSpeedByDistanceGraphView(ctx);
            view = v;
            v.setUnits(unit);
            v.setPaceMode(true);
            break;
        }
        case AverageSpeedByDistance: {
            PaceGraphView v = new PaceGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AveragePaceByDistance: {
            PaceGraphView v = new PaceGraphView(ctx);
            view = v;
            v.setUnits(unit);
            v.setPaceMode(true);
            break;
        }
        case AltitudeByTime: {
            AltitudeByTimeGraph v = new AltitudeByTimeGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AltitudeByRunTime: {
            AltitudeGraph v = new AltitudeGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AltitudeByDistance: {
            AltitudeGraphView v = new AltitudeGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AscentByTime: {
            AscentByTimeGraph v = new AscentByTimeGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AscentByRunTime: {
            AscentGraph v = new AscentGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case AscentByDistance: {
            AscentByDistanceGraphView v = new AscentByDistanceGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case DescentByTime: {
            DescentGraph v = new DescentGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case DescentByRunTime: {
            DescentByRunTimeGraph v = new DescentByRunTimeGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case DescentByDistance: {
            DescentGraphItem v = new DescentGraphItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case GradeByTime: {
            GradeGraph v = new GradeGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case GradeByRunTime: {
            GradeGraphItem v = new GradeGraphItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case GradeByDistance: {
            GradeStatsItem v = new GradeStatsItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        // The time- and run-time-based Calories, CaloriesRate, HeartRate, cadence, Power,
        // PowerBalance, Temperature, StepCount and WheelSpeed views are created without setUnits.
        case CaloriesByTime: {
            CaloriesGraph v = new CaloriesGraph(ctx);
            view = v;
            break;
        }
        case CaloriesByRunTime: {
            CaloriesPane v = new CaloriesPane(ctx);
            view = v;
            break;
        }
        case CaloriesByDistance: {
            CaloriesGraphView v = new CaloriesGraphView(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case CaloriesRateByTime: {
            CaloriesRateGraphSeries v = new CaloriesRateGraphSeries(ctx);
            view = v;
            break;
        }
        case CaloriesRateByRunTime: {
            CaloriesRateByRunTimeGraph v = new CaloriesRateByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case CaloriesRateByDistance: {
            CaloriesRateGraph v = new CaloriesRateGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case HeartRateByTime: {
            HeartRateByTimeGraphView v = new HeartRateByTimeGraphView(ctx);
            view = v;
            break;
        }
        case HeartRateByRunTime: {
            HeartRateGraphView v = new HeartRateGraphView(ctx);
            view = v;
            break;
        }
        case HeartRateByDistance: {
            HeartRatePage v = new HeartRatePage(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case CycleCadenceByTime: {
            CycleCadenceView v = new CycleCadenceView(ctx);
            view = v;
            break;
        }
        case CycleCadenceByRunTime: {
            CycleCadenceByRunTimeGraph v = new CycleCadenceByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case CycleCadenceByDistance: {
            CycleCadenceGraph v = new CycleCadenceGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case PowerByTime: {
            PowerGraph v = new PowerGraph(ctx);
            view = v;
            break;
        }
        case PowerByRunTime: {
            PowerByRunTimeGraph v = new PowerByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case PowerByDistance: {
            PowerGraphItem v = new PowerGraphItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case PowerBalanceByTime: {
            PowerBalanceStatsItem v = new PowerBalanceStatsItem(ctx);
            view = v;
            break;
        }
        case PowerBalanceByRunTime: {
            PowerBalanceByRunTimeGraph v = new PowerBalanceByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case PowerBalanceByDistance: {
            PowerBalanceGraph v = new PowerBalanceGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case TemperatureByTime: {
            TemperatureByTimeGraphView v = new TemperatureByTimeGraphView(ctx);
            view = v;
            break;
        }
        case TemperatureByRunTime: {
            TemperatureGraphView v = new TemperatureGraphView(ctx);
            view = v;
            break;
        }
        case TemperatureByDistance: {
            TemperatureGraph v = new TemperatureGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case StepCountByTime: {
            StepCountGraph v = new StepCountGraph(ctx);
            view = v;
            break;
        }
        case StepCountByRunTime: {
            StepCountByRunTimeGraph v = new StepCountByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case StepCountByDistance: {
            StepCountStatsItem v = new StepCountStatsItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case StepCadenceByTime: {
            StepCadenceView v = new StepCadenceView(ctx);
            view = v;
            break;
        }
        case StepCadenceByRunTime: {
            StepCadenceByRunTimeGraph v = new StepCadenceByRunTimeGraph(ctx);
            view = v;
            break;
        }
        case StepCadenceByDistance: {
            StepCadenceGraph v = new StepCadenceGraph(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        case WheelSpeedByTime: {
            WheelSpeedPage v = new WheelSpeedPage(ctx);
            view = v;
            break;
        }
        case WheelSpeedByRunTime: {
            WheelSpeedGraph v = new WheelSpeedGraph(ctx);
            view = v;
            break;
        }
        case WheelSpeedByDistance: {
            WheelSpeedStatsItem v = new WheelSpeedStatsItem(ctx);
            view = v;
            v.setUnits(unit);
            break;
        }
        // Leaves view null; callers must handle a null result for unsupported types.
        default:
            break;
        }
        return view;
    }

    /**
     * Gives the localized header for an axis column. The RunTime title is derived from the current
     * activity's formatted "%sTime" label and is null when there is no current activity; any other
     * column gives the StatsItemNone string.
     */
    static String columnTitle(StatsColumn column) {
        String title;
        switch (column) {
        case Time:
            title = AppUtils.getString("StatsItemTotalTime");
            break;
        case RunTime: {
            UserActivity activity = RunModel.getCurrentActivity();
            title = activity != null ? activity.formatTimeLabel("%sTime") : null;
            break;
        }
        case Distance:
            title = AppUtils.getString("StatsItemDistance");
            break;
        default:
            title = AppUtils.getString("StatsItemNone");
            break;
        }
        return title;
    }

    /**
     * Gives the localized title for a graph type. ByTime and ByDistance titles are fixed strings;
     * every ByRunTime title inserts the current activity's "%sTime" label into a format string and
     * is null when no activity is current. Calories and rate titles pick calorie or energy-burn
     * wording from AppUtils.useCalories.
     */
    static String graphTitle(GraphType type) {
        String title;
        String fmt;
        String key;
        UserActivity activity;
        switch (type) {
        case SpeedPaceByTime:
            title = AppUtils.getString("GraphViewDisplaySpeedPaceByTime");
            break;
        // Pattern repeated in every ByRunTime case: the activity label fills the format string, so
        // the title follows the activity's own time label.
        case SpeedPaceByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplaySpeedPaceByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case SpeedPaceByDistance:
            title = AppUtils.getString("GraphViewDisplaySpeedPaceByDistance");
            break;
        case SpeedByTime:
            title = AppUtils.getString("GraphViewDisplaySpeedByTime");
            break;
        case SpeedByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplaySpeedByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case SpeedByDistance:
            title = AppUtils.getString("GraphViewDisplaySpeedByDistance");
            break;
        case PaceByTime:
            title = AppUtils.getString("GraphViewDisplayPaceByTime");
            break;
        case PaceByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayPaceByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case PaceByDistance:
            title = AppUtils.getString("GraphViewDisplayPaceByDistance");
            break;
        case LongSpeedByDistance:
            title = AppUtils.getString("GraphViewDisplayLongSpeedByDistance");
            break;
        case LongPaceByDistance:
            title = AppUtils.getString("GraphViewDisplayLongPaceByDistance");
            break;
        case AverageSpeedByDistance:
            title = AppUtils.getString("GraphViewDisplayAverageSpeedByDistance");
            break;
        case AveragePaceByDistance:
            title = AppUtils.getString("GraphViewDisplayAveragePaceByDistance");
            break;
        case AltitudeByTime:
            title = AppUtils.getString("GraphViewDisplayAltitudeByTime");
            break;
        case AltitudeByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayAltitudeByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case AltitudeByDistance:
            title = AppUtils.getString("GraphViewDisplayAltitudeByDistance");
            break;
        case AscentByTime:
            title = AppUtils.getString("GraphViewDisplayAscentByTime");
            break;
        case AscentByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayAscentByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case AscentByDistance:
            title = AppUtils.getString("GraphViewDisplayAscentByDistance");
            break;
        case DescentByTime:
            title = AppUtils.getString("GraphViewDisplayDescentByTime");
            break;
        case DescentByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayDescentByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case DescentByDistance:
            title = AppUtils.getString("GraphViewDisplayDescentByDistance");
            break;
        case GradeByTime:
            title = AppUtils.getString("GraphViewDisplayGradeByTime");
            break;
        case GradeByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayGradeByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case GradeByDistance:
            title = AppUtils.getString("GraphViewDisplayGradeByDistance");
            break;
        // The useCalories flag is read at call time, so a title built earlier keeps its old
        // wording after the setting changes.
        case CaloriesByTime:
            key = AppUtils.useCalories ? "GraphViewDisplayCaloriesByTime" : "GraphViewDisplayEnergyBurnByTime";
            title = AppUtils.getString(key);
            break;
        case CaloriesByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                key = AppUtils.useCalories ? "GraphViewDisplayCaloriesByRunTimeFmt" : "GraphViewDisplayEnergyBurnByRunTimeFmt";
                fmt = AppUtils.getString(key);
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case CaloriesByDistance:
            key = AppUtils.useCalories ? "GraphViewDisplayCaloriesByDistance" : "GraphViewDisplayEnergyBurnByDistance";
            title = AppUtils.getString(key);
            break;
        case CaloriesRateByTime:
            key = AppUtils.useCalories ? "GraphViewDisplayCaloriesRateByTime" : "GraphViewDisplayEnergyBurnRateByTime";
            title = AppUtils.getString(key);
            break;
        case CaloriesRateByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                key = AppUtils.useCalories ? "GraphViewDisplayCaloriesRateByRunTimeFmt" : "GraphViewDisplayEnergyBurnRateByRunTimeFmt";
                fmt = AppUtils.getString(key);
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case CaloriesRateByDistance:
            key = AppUtils.useCalories ? "GraphViewDisplayCaloriesRateByDistance" : "GraphViewDisplayEnergyBurnRateByDistance";
            title = AppUtils.getString(key);
            break;
        case HeartRateByTime:
            title = AppUtils.getString("GraphViewDisplayHeartRateByTime");
            break;
        case HeartRateByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayHeartRateByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case HeartRateByDistance:
            title = AppUtils.getString("GraphViewDisplayHeartRateByDistance");
            break;
        case CycleCadenceByTime:
            title = AppUtils.getString("GraphViewDisplayCycleCadenceByTime");
            break;
        case CycleCadenceByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayCycleCadenceByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case CycleCadenceByDistance:
            title = AppUtils.getString("GraphViewDisplayCycleCadenceByDistance");
            break;
        case PowerByTime:
            title = AppUtils.getString("GraphViewDisplayPowerByTime");
            break;
        case PowerByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayPowerByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case PowerByDistance:
            title = AppUtils.getString("GraphViewDisplayPowerByDistance");
            break;
        case PowerBalanceByTime:
            title = AppUtils.getString("GraphViewDisplayPowerBalanceByTime");
            break;
        case PowerBalanceByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayPowerBalanceByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case PowerBalanceByDistance:
            title = AppUtils.getString("GraphViewDisplayPowerBalanceByDistance");
            break;
        case TemperatureByTime:
            title = AppUtils.getString("GraphViewDisplayTemperatureByTime");
            break;
        case TemperatureByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayTemperatureByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case TemperatureByDistance:
            title = AppUtils.getString("GraphViewDisplayTemperatureByDistance");
            break;
        case StepCountByTime:
            title = AppUtils.getString("GraphViewDisplayStepCountByTime");
            break;
        case StepCountByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayStepCountByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case StepCountByDistance:
            title = AppUtils.getString("GraphViewDisplayStepCountByDistance");
            break;
        case StepCadenceByTime:
            title = AppUtils.getString("GraphViewDisplayStepCadenceByTime");
            break;
        case StepCadenceByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayStepCadenceByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case StepCadenceByDistance:
            title = AppUtils.getString("GraphViewDisplayStepCadenceByDistance");
            break;
        case WheelSpeedByTime:
            title = AppUtils.getString("GraphViewDisplayWheelSpeedByTime");
            break;
        case WheelSpeedByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayWheelSpeedByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case WheelSpeedByDistance:
            title = AppUtils.getString("GraphViewDisplayWheelSpeedByDistance");
            break;
        case AutomaticByTime:
            title = AppUtils.getString("GraphViewDisplayAutomaticByTime");
            break;
        case AutomaticByRunTime:
            activity = RunModel.getCurrentActivity();
            if (activity != null) {
                String minutes = activity.formatTimeLabel("%sTime");
                fmt = AppUtils.getString("GraphViewDisplayAutomaticByRunTimeFmt");
                title = AppUtils.format(fmt, minutes);
            } else {
                title = null;
            }
            break;
        case AutomaticByDistance:
            title = AppUtils.getString("GraphViewDisplayAutomaticByDistance");
            break;
        // None and any type without a case give the StatsItemNone string rather than null.
        default:
            title = AppUtils.getString("StatsItemNone");
            break;
        }
        return title;
    }

    /**
     * Maps a metric to its localized label; Calories and CaloriesRate pick calorie or energy-burn
     * wording from AppUtils.useCalories, and unmatched metrics give the StatsItemNone string.
     */
    static String itemLabel(MetricType item) {
        String label;
        String key;
        switch (item) {
        case Speed:
            label = AppUtils.getString("GraphViewLabelSpeed");
            break;
        case Pace:
            label = AppUtils.getString("GraphViewLabelPace");
            break;
        case SpeedPace:
            label = AppUtils.getString("StatsItemSpeedPace");
            break;
        case Altitude:
            label = AppUtils.getString("GraphViewLabelAltitude");
            break;
        case Ascent:
            label = AppUtils.getString("GraphViewLabelAscent");
            break;
        case Descent:
            label = AppUtils.getString("GraphViewLabelDescent");
            break;
        case Calories:
            key = AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn";
            label = AppUtils.getString(key);
            break;
        case CaloriesRate:
            key = AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate";
            label = AppUtils.getString(key);
            break;
        case HeartRate:
            label = AppUtils.getString("GraphViewLabelHeartRate");
            break;
        case CycleCadence:
            label = AppUtils.getString("StatsItemCycleCadence");
            break;
        case StepCount:
            label = AppUtils.getString("StatsItemSteps");
            break;
        case StepCadence:
            label = AppUtils.getString("StatsItemStepCadence");
            break;
        case Power:
            label = AppUtils.getString("GraphViewLabelPower");
            break;
        case PowerBalance:
            label = AppUtils.getString("GraphViewLabelPowerBalance");
            break;
        case Temperature:
            label = AppUtils.getString("GraphViewLabelTemperature");
            break;
        case WheelSpeed:
            label = AppUtils.getString("GraphViewLabelWheelSpeed");
            break;
        case Automatic:
            label = AppUtils.getString("ActivityZoneSetAutomatic");
            break;
        case Grade:
            label = AppUtils.getString("StatsItemGrade");
            break;
        case AverageSpeed:
            label = AppUtils.getString("GraphViewLabelAverageSpeed");
            break;
        case AveragePace:
            label = AppUtils.getString("GraphViewLabelAveragePace");
            break;
        case LongSpeed:
            label = AppUtils.getString("GraphViewLabelLongSpeed");
            break;
        case LongPace:
            label = AppUtils.getString("GraphViewLabelLongPace");
            break;
        default:
            label = AppUtils.getString("StatsItemNone");
            break;
        }
        return label;
    }

    /**
     * Builds an option table of axis columns for a metric, keyed by column id and in the order
     * from statsItemsFor. A metric with no columns still yields a refreshed, empty table.
     */
    static OptionList buildStatsTable(MetricType metric) {
        OptionList table = OptionList.create();
        Iterator iter = statsItemsFor(metric).iterator();
        while (iter.hasNext()) {
            StatsColumn column = (StatsColumn)iter.next();
            table.addText(column.getId(), columnTitle(column));
        }
        // refresh runs once, after all rows are added.
        table.refresh();
        return table;
    }

    /**
     * Combines a metric and an axis column into a graph type. Unsupported pairs give
     * GraphType.None, for example AverageSpeed with Time, which createView turns into a null view.
     */
    static GraphType resolveSeriesType(MetricType metric, StatsColumn column) {
        GraphType type = GraphType.None;
        switch (metric) {
        case Speed: {
            switch (column) {
            case Time:
                type = GraphType.SpeedByTime;
                break;
            case RunTime:
                type = GraphType.SpeedByRunTime;
                break;
            case Distance:
                type = GraphType.SpeedByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Pace: {
            switch (column) {
            case Time:
                type = GraphType.PaceByTime;
                break;
            case RunTime:
                type = GraphType.PaceByRunTime;
                break;
            case Distance:
                type = GraphType.PaceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case SpeedPace: {
            switch (column) {
            case Time:
                type = GraphType.SpeedPaceByTime;
                break;
            case RunTime:
                type = GraphType.SpeedPaceByRunTime;
                break;
            case Distance:
                type = GraphType.SpeedPaceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Altitude: {
            switch (column) {
            case Time:
                type = GraphType.AltitudeByTime;
                break;
            case RunTime:
                type = GraphType.AltitudeByRunTime;
                break;
            case Distance:
                type = GraphType.AltitudeByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Ascent: {
            switch (column) {
            case Time:
                type = GraphType.AscentByTime;
                break;
            case RunTime:
                type = GraphType.AscentByRunTime;
                break;
            case Distance:
                type = GraphType.AscentByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Descent: {
            switch (column) {
            case Time:
                type = GraphType.DescentByTime;
                break;
            case RunTime:
                type = GraphType.DescentByRunTime;
                break;
            case Distance:
                type = GraphType.DescentByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Calories: {
            switch (column) {
            case Time:
                type = GraphType.CaloriesByTime;
                break;
            case RunTime:
                type = GraphType.CaloriesByRunTime;
                break;
            case Distance:
                type = GraphType.CaloriesByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case CaloriesRate: {
            switch (column) {
            case Time:
                type = GraphType.CaloriesRateByTime;
                break;
            case RunTime:
                type = GraphType.CaloriesRateByRunTime;
                break;
            case Distance:
                type = GraphType.CaloriesRateByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case HeartRate: {
            switch (column) {
            case Time:
                type = GraphType.HeartRateByTime;
                break;
            case RunTime:
                type = GraphType.HeartRateByRunTime;
                break;
            case Distance:
                type = GraphType.HeartRateByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case CycleCadence: {
            switch (column) {
            case Time:
                type = GraphType.CycleCadenceByTime;
                break;
            case RunTime:
                type = GraphType.CycleCadenceByRunTime;
                break;
            case Distance:
                type = GraphType.CycleCadenceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case StepCount: {
            switch (column) {
            case Time:
                type = GraphType.StepCountByTime;
                break;
            case RunTime:
                type = GraphType.StepCountByRunTime;
                break;
            case Distance:
                type = GraphType.StepCountByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case StepCadence: {
            switch (column) {
            case Time:
                type = GraphType.StepCadenceByTime;
                break;
            case RunTime:
                type = GraphType.StepCadenceByRunTime;
                break;
            case Distance:
                type = GraphType.StepCadenceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Power: {
            switch (column) {
            case Time:
                type = GraphType.PowerByTime;
                break;
            case RunTime:
                type = GraphType.PowerByRunTime;
                break;
            case Distance:
                type = GraphType.PowerByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case PowerBalance: {
            switch (column) {
            case Time:
                type = GraphType.PowerBalanceByTime;
                break;
            case RunTime:
                type = GraphType.PowerBalanceByRunTime;
                break;
            case Distance:
                type = GraphType.PowerBalanceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Temperature: {
            switch (column) {
            case Time:
                type = GraphType.TemperatureByTime;
                break;
            case RunTime:
                type = GraphType.TemperatureByRunTime;
                break;
            case Distance:
                type = GraphType.TemperatureByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case WheelSpeed: {
            switch (column) {
            case Time:
                type = GraphType.WheelSpeedByTime;
                break;
            case RunTime:
                type = GraphType.WheelSpeedByRunTime;
                break;
            case Distance:
                type = GraphType.WheelSpeedByDistance;
                break;
            default:
                break;
            }
            break;
        }
        // Automatic maps to graph types here even though availableItems does not offer it and
        // createView has no case for these types.
        case Automatic: {
            switch (column) {
            case Time:
                type = GraphType.AutomaticByTime;
                break;
            case RunTime:
                type = GraphType.AutomaticByRunTime;
                break;
            case Distance:
                type = GraphType.AutomaticByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case Grade: {
            switch (column) {
            case Time:
                type = GraphType.GradeByTime;
                break;
            case RunTime:
                type = GraphType.GradeByRunTime;
                break;
            case Distance:
                type = GraphType.GradeByDistance;
                break;
            default:
                break;
            }
            break;
        }
        // The four average and long metrics give a type only for the Distance column, matching the
        // single column statsItemsFor gives them.
        case AverageSpeed: {
            switch (column) {
            case Distance:
                type = GraphType.AverageSpeedByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case AveragePace: {
            switch (column) {
            case Distance:
                type = GraphType.AveragePaceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case LongSpeed: {
            switch (column) {
            case Distance:
                type = GraphType.LongSpeedByDistance;
                break;
            default:
                break;
            }
            break;
        }
        case LongPace: {
            switch (column) {
            case Distance:
                type = GraphType.LongPaceByDistance;
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        return type;
    }

    /**
     * Splits a combined SpeedPace type into its speed or pace form and returns any other type
     * unchanged. Example: SpeedPaceByDistance with isSpeed false gives PaceByDistance, which
     * createView can build.
     */
    static GraphType resolveSpeedOrPace(GraphType combined, boolean isSpeed) {
        GraphType result = combined;
        switch (combined) {
        case SpeedPaceByTime:
            result = isSpeed ? GraphType.SpeedByTime : GraphType.PaceByTime;
            break;
        case SpeedPaceByRunTime:
            result = isSpeed ? GraphType.SpeedByRunTime : GraphType.PaceByRunTime;
            break;
        case SpeedPaceByDistance:
            result = isSpeed ? GraphType.SpeedByDistance : GraphType.PaceByDistance;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Builds the selectable metric table from availableItems, keyed by each metric's code and
     * labelled by itemLabel. Its rows depend on feature and mode state at the moment of the call.
     */
    static OptionList buildItemTable() {
        OptionList table = OptionList.create();
        Iterator iter = availableItems().iterator();
        while (iter.hasNext()) {
            MetricType metric = (MetricType)iter.next();
            table.addText(metric.getCode(), itemLabel(metric));
        }
        table.refresh();
        return table;
    }

    /**
     * The index advances only when the current entry is kept, so removal does not skip the next
     * element and every entry identical to this view is removed. A view that is not registered
     * leaves the list unchanged.
     */
    private void removeFromRegistry() {
        int i = 0;
        while (true) {
            if (i >= instances.size()) {
                return;
            }
            MetricGraphView v = (MetricGraphView)instances.get(i);
            if (v == this) {
                instances.remove(i);
            } else {
                i++;
            }
        }
    }
}
