/*
 * Computes and holds the tick marks of one chart axis. Subclasses supply the range through
 * getMinValue and getMaxValue. layoutTicks (BigDecimal arithmetic) or layoutTimeTicks (double
 * arithmetic over a table of second counts) turns that range into evenly spaced StyledLabel ticks
 * with their label text set, appended to the shared ticks list. The paint gets the subtitle font
 * at construction and is recoloured by setSelected. The three layout rectangles stay null until
 * layoutItems stores them.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

abstract class ChartAxis {
    private static final BigDecimal zero;
    private static final BigDecimal one;
    private static final BigDecimal two;
    private static final BigDecimal ten;
    private static final BigDecimal tenth;
    /**
     * When set, layoutTicks snaps ticks to minute-based steps and labels them as times instead of
     * plain numbers.
     */
    private final boolean niceSteps;
    private FloatRect primaryRange;
    private FloatRect tertiaryRange;
    private final int tickCount;
    private final DistanceUnit scale;
    private FloatRect secondaryRange;
    private final FloatRect fullRange;
    private final Paint paint;
    private boolean selected;
    private final ArrayList ticks = new ArrayList();

    private static final MathContext precisionContext;
    private static final MathContext shortContext;
    private static final MathContext floorContext;

    static {
        RoundingMode mode;
        precisionContext = new MathContext(7, mode = RoundingMode.HALF_UP);
        shortContext = new MathContext(2, mode);
        floorContext = new MathContext(0, RoundingMode.FLOOR);
        zero = new BigDecimal(0);
        one = new BigDecimal(1);
        two = new BigDecimal(2);
        ten = new BigDecimal(10);
        tenth = new BigDecimal("0.1");
    }

    ChartAxis(FloatRect fullRange, int tickCount, DistanceUnit scale, boolean flag) {
        this.fullRange = fullRange;
        this.tickCount = tickCount;
        this.scale = scale;
        niceSteps = flag;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        MetricGraphView.subtitleFont.applyTo(paint);
    }

    private static double minutesToSeconds(double minutes) {
        return minutes * 60.0;
    }

    private BigDecimal floorValue(BigDecimal value) {
        return value.setScale(0, RoundingMode.FLOOR);
    }

    private BigDecimal toDecimal(double value) {
        return new BigDecimal(value);
    }

    private BigDecimal roundToTwoDecimals(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    // Power of ten used to round the tick step, based on the span and the raw step.
    private BigDecimal magnitudeOf(BigDecimal span, BigDecimal step) {
        // Starting at -1 makes the result the largest power of ten not above step. Span 100 with
        // step 20 passes powers 1 and 10, so i ends at 1 and 10 is returned. With span at most 1
        // it counts down instead, so step 0.03 gives 0.01. With span above 1 but step below 1, no
        // loop runs and 0.1 comes back.
        int i = -1;
        if (span.compareTo(one) > 0) {
            BigDecimal power = one;
            while (power.compareTo(step) <= 0) {
                i++;
                power = power.multiply(ten, precisionContext);
            }
        } else {
            BigDecimal power = tenth;
            while (power.compareTo(step) > 0) {
                i--;
                power = power.divide(ten, precisionContext);
            }
        }

        return one.movePointRight(i);
    }

    private double pickTimeStep(double minValue, double maxValue) {
        // The trailing 0 ends the table. The method returns the last entry whose successor is
        // still below span divided by tickCount. For span 3600 over 6 ticks the target is 600; the
        // walk stops at 300 because the next entry, 600, is not below it. Targets above 86400
        // return 86400.
        int[] timeSteps = {1, 5, 10, 20, 30, 60, 300, 600, 1200, 1800, 3600, 7200, 18000, 36000, 86400, 0};

        double scaleFactor = (maxValue - minValue) / getTickCount();
        int idx = 0;

        while (timeSteps[idx + 1] != 0) {
            if (!(timeSteps[idx + 1] < scaleFactor)) {
                return timeSteps[idx];
            }

            ++idx;
        }

        return timeSteps[idx];
    }

    /**
     * Repeatedly takes the fractional part and multiplies it by ten until nothing remains. For
     * 2.25: 0.25 becomes 2.5, leaving 0.5, which becomes 5, leaving 0, so the result is 2. Whole
     * numbers give 0.
     */
    private int decimalPlaces(BigDecimal value) {
        BigDecimal bigDecimal = value.subtract(floorValue(value), precisionContext);
        int result = 0;
        while (bigDecimal.compareTo(zero) > 0) {
            ++result;
            bigDecimal = bigDecimal.multiply(ten, precisionContext);
            bigDecimal = bigDecimal.subtract(floorValue(bigDecimal), precisionContext);
        }

        return result;
    }

    private int getTickCount() {
        return tickCount;
    }

    FloatRect getPrimaryRange() {
        return primaryRange;
    }

    void layoutTicks() {
        // Both ends are rounded half-up to two decimals, so the step and start come from
        // hundredths-rounded values, not the raw range.
        BigDecimal minValue = roundToTwoDecimals(toDecimal(this.getMinValue()));
        BigDecimal maxValue = roundToTwoDecimals(toDecimal(this.getMaxValue()));
        BigDecimal rangeSpan = maxValue.subtract(minValue, precisionContext);
        // A range that is empty or inverted after rounding adds no ticks.
        if (rangeSpan.compareTo(zero) > 0) {
            BigDecimal epsilon = rangeSpan.divide(toDecimal(this.tickCount), precisionContext);
            BigDecimal mag = this.magnitudeOf(rangeSpan, epsilon);
            // The raw step span/tickCount is floored to a multiple of its magnitude. Span 100 over
            // 5 ticks gives 20, magnitude 10, and floor(2)*10 = 20; a raw step of 37 would become
            // 30.
            BigDecimal tickStep = floorValue(epsilon.divide(mag, precisionContext)).multiply(mag, precisionContext);

            BigDecimal tickStart;
            // Floors min/step, adds half a step, and floors the sum to the magnitude. With min 0,
            // step 20 and magnitude 10 this is floor((0 + 10)/10)*10 = 10, so a 0 to 100 range
            // gets ticks 10, 30, 50, 70 and 90.
            tickStart = floorValue(floorValue(minValue.divide(tickStep, precisionContext)).add(tickStep.divide(two, precisionContext), precisionContext).divide(mag, precisionContext)).multiply(mag, precisionContext);

            // Moves the start by whole steps so it ends at the lowest step position at or above
            // min. Above min, it walks down while one more step would still stay above min;
            // otherwise it walks up until it reaches min.
            if (tickStart.compareTo(minValue) > 0) {
                while (tickStart.subtract(tickStep, precisionContext).compareTo(minValue) > 0) {
                    tickStart = tickStart.subtract(tickStep, precisionContext);
                }
            } else {
                while (tickStart.compareTo(minValue) < 0) {
                    tickStart = tickStart.add(tickStep, precisionContext);
                }
            }

            DecimalValue tickValue;
            if (niceSteps) {
                // The step follows the largest value in display units: 1200 or more gives 600, 600
                // or more gives 300, and anything smaller gives 60.
                double fractionalRange = AppUtils.toDisplayUnit(scale, getMaxValue());
                double step;
                if (fractionalRange >= minutesToSeconds(20.0D)) {
                    step = minutesToSeconds(10.0D);
                } else if (fractionalRange >= minutesToSeconds(10.0D)) {
                    step = minutesToSeconds(5.0D);
                } else {
                    step = minutesToSeconds(1.0D);
                }

                for (; tickStart.compareTo(maxValue) < 0; tickStart = tickStart.add(tickStep, precisionContext)) {
                    // Each tick is converted to display units, rounded to the nearest step
                    // multiple and converted back. With step 600, a tick at 1250 becomes
                    // round(2.08)*600 = 1200, so neighbouring ticks can land on the same value.
                    double rounded = Math.round(AppUtils.toDisplayUnit(getScale(), tickStart.doubleValue()) / step) * step;
                    BigDecimal val = toDecimal(AppUtils.fromDisplayUnit(getScale(), rounded));
                    tickValue = new DecimalValue(val);
                    ticks.add(tickValue);
                }
            } else {
                for (; tickStart.compareTo(maxValue) < 0; tickStart = tickStart.add(tickStep, precisionContext)) {
                    tickValue = new DecimalValue(tickStart);
                    ticks.add(tickValue);
                }
            }
            int decimals = 0;

            int currentDecimals;
            // Keeps the most decimal places found on any tick, so every plain-number label shows
            // the same count of digits after the point.
            for (Iterator tickIterator = ticks.iterator(); tickIterator.hasNext(); decimals = Math.max(currentDecimals, decimals)) {
                StyledLabel tick = (StyledLabel) tickIterator.next();
                currentDecimals = decimalPlaces(((DecimalValue) tick).decimalValue());
            }

            String formatter;
            if (niceSteps) {
                Iterator tickIterator = ticks.iterator();

                while (tickIterator.hasNext()) {
                    StyledLabel tick = (StyledLabel) tickIterator.next();
                    tick.setText(TimeFormat.format(AppUtils.toDisplayUnit(scale, tick.measure()), false));
                }
            } else {
                // One pattern built from the shared decimal count is applied to every tick's
                // measure.
                formatter = AppUtils.formatNumber("%%1.%df", decimals);
                Iterator tickIterator = ticks.iterator();

                while (tickIterator.hasNext()) {
                    StyledLabel tick = (StyledLabel) tickIterator.next();
                    tick.setText(AppUtils.formatNumber(formatter, tick.measure()));
                }
            }

        }
    }

    void layoutTimeTicks() {
        double minValue = this.getMinValue();
        double maxValue = this.getMaxValue();
        double rangeSpan = maxValue - minValue;
        if (!(rangeSpan <= 0.0D)) {
            double epsilon = rangeSpan / (double) this.getTickCount();
            double preferredScale = this.pickTimeStep(minValue, maxValue);
            // Spacing is the raw step floored to a multiple of the table step. The start is
            // floored to that step after adding half a spacing. For 0 to 3600 over 6 ticks: table
            // step 300, spacing floor(2)*300 = 600, start floor(300/300)*300 = 300, giving ticks
            // 300, 900 and so on up to 3300.
            double tickSpacing = Math.floor(epsilon / preferredScale) * preferredScale;
            double tickStart = Math.floor((Math.floor(minValue / tickSpacing) * tickSpacing + tickSpacing / 2.0D) / preferredScale) * preferredScale;
            // Unlike layoutTicks, the upward walk uses <=, so the first tick here always lies
            // strictly above min.
            if (tickStart > minValue) {
                while (tickStart - tickSpacing > minValue) {
                    tickStart -= tickSpacing;
                }
            } else {
                while (tickStart <= minValue) {
                    tickStart += tickSpacing;
                }
            }

            while (tickStart < maxValue) {
                StyledLabel label = new FixedDoubleSource(tickStart);
                label.setText(TimeFormat.format(tickStart, false));
                this.ticks.add(label);
                tickStart += tickSpacing;
            }

        }
    }

    DistanceUnit getScale() {
        return scale;
    }

    float maxTickValue() {
        // Returns the largest width reported through any tick's getPaint(), or 0 when there are no
        // ticks.
        float maxValue = 0.0F;

        for (Iterator it = this.ticks.iterator(); it.hasNext(); ) {
            StyledLabel tick = (StyledLabel) it.next();
            if (tick.getPaint().width > maxValue) {
                maxValue = tick.getPaint().width;
            }
        }

        return maxValue;
    }

    abstract double toPixel(double value);

    abstract void drawAxis(Canvas canvas);

    abstract double getMaxValue();

    abstract double getMinValue();

    ArrayList getTicks() {
        return ticks;
    }

    FloatRect getTertiaryRange() {
        return tertiaryRange;
    }

    FloatRect getFullRange() {
        return fullRange;
    }

    FloatRect getBounds() {
        return fullRange;
    }

    FloatRect getSecondaryRange() {
        return secondaryRange;
    }

    Paint getPaint() {
        return paint;
    }

    /**
     * Until this runs, getPrimaryRange, getSecondaryRange and getTertiaryRange return null.
     */
    void layoutItems(FloatRect primaryRange, FloatRect secondaryRange, FloatRect tertiaryRange, View view) {
        this.primaryRange = primaryRange;
        this.secondaryRange = secondaryRange;
        this.tertiaryRange = tertiaryRange;
    }

    void setSelected(boolean flag) {
        selected = flag;
        paint.setColor(selected ? ThemeColors.selectedColor : ThemeColors.unselectedColor);
    }

    void setTicksHighlighted(boolean highlighted) {
        // Sets every tick currently in the list visible or hidden by the given flag; ticks added
        // afterwards are not touched.
        for (Iterator it = this.ticks.iterator(); it.hasNext(); ) {
            ((StyledLabel) it.next()).setVisible(highlighted);
        }
    }
}
