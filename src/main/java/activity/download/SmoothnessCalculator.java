/*
 * Provides two static helpers. One scores smoothness by comparing a measured magnitude with an
 * expected value that depends on speed; the other picks a color for a speed from a three-stop red,
 * blue and green ramp. Apart from logging, both are plain calculations.
 */
package activity.download;

import android.graphics.Color;

import app.log.TagLogger;

public abstract class SmoothnessCalculator {

    private static final TagLogger log = new TagLogger("RunningSmoothnessCalculator");

    /**
     * Positions of the ramp colors on a normalized 0 to 1 scale. They must be ascending and match
     * colorRamp in length.
     */
    private static final double[] stopPositions = {0.0, 0.5, 1.0};

    private static final ColorStop[] colorRamp = {new ColorStop(255, 0, 0), new ColorStop(0, 0xBF, 0xF3), new ColorStop(0, 0x8C, 0x2A)}; // red, blue, green

    /**
     * Returns -1 when edgeSpeedMs is outside 1.5 to 9.0, and otherwise a score clamped to 50 to
     * 150. Example: speed 4 expects 7.5*4 + 24.4 = 54.4. A measured magnitude of 54.4 gives
     * fraction 0.5 and score 100, a magnitude of 74.4 or more gives 50, and one of 34.4 or less
     * gives 150.
     */
    static double calculateSmoothness(double inSpeedMs, double outSpeedMs, double normalSpeedMs, double edgeSpeedMs) {

        log.info("calculateSmoothness x=", inSpeedMs, "y=", outSpeedMs, "z=", normalSpeedMs, "spd=", edgeSpeedMs);

        double spdMin = 1.5;
        double spdMax = 9.0;

        if ((edgeSpeedMs < spdMin) || (edgeSpeedMs > spdMax)) {
            log.warn("calculateSmoothness invalid speed", edgeSpeedMs, "expect", spdMin, "to", spdMax);
            return -1;
        }

        double diffMeasured = magnitude(inSpeedMs, outSpeedMs, normalSpeedMs);

        double m = 7.5;
        double b = 24.4;
        int eb = 20;

        // expected magnitude at this speed; the accepted band is +/- eb around it
        double diffExpected = edgeSpeedMs * m + b;

        // Maps the band from expected-20 to expected+20 linearly onto a fraction from 1 down to 0,
        // so a larger measured magnitude lowers the score.
        double suitabilityFraction = 1 - ((diffMeasured - diffExpected + eb) / (2 * eb));
        suitabilityFraction = suitabilityFraction < 0 ? 0 : suitabilityFraction;
        suitabilityFraction = suitabilityFraction > 1 ? 1 : suitabilityFraction;

        double suitabilityPercentage = 50 + (suitabilityFraction * 100);

        log.info("calculateSmoothness smoothnessFraction=", suitabilityFraction, "smoothness=", suitabilityPercentage);

        return suitabilityPercentage;
    }

    /**
     * Square root of the plain sum of the three values as given.
     */
    private static double magnitude(double inX, double inY, double inZ) {
        return Math.sqrt(inX + inY + inZ);
    }

    /**
     * Maps 60 to 120 onto the ramp: 60 or below gives red, 90 gives the blue stop and 120 or above
     * gives green. Example: 75 normalizes to 0.25, halfway between red and blue, which gives
     * rgb(127, 95, 121) after truncation.
     */
    public static int colorForSpeed(double speedKph) {
        int spdMin = 60;
        int spdMax = 120;
        return interpolateColor(speedKph, spdMin, spdMax, colorRamp, stopPositions).toColor();
    }

    private static ColorStop interpolateColor(double value, double valueMin, double valueMax,
                                              ColorStop[] colorRamp, double[] stopPositions) {
        // Normalize value to [0, 1] within the range [valueMin, valueMax]
        double normalizedValue = (value - valueMin) / (valueMax - valueMin);
        normalizedValue = Math.min(Math.max(normalizedValue, 0.0f), 1.0f);

        // Find the two color stops that straddle the normalized value
        ColorStop stopLow = null;
        ColorStop stopHigh = null;
        double stopPositionLow = 0;
        double stopPositionHigh = 0;

        // Finds the first stop at or above the value and blends from the stop before it. A value
        // exactly at the first stop returns that color unchanged.
        for (int i = 0; i < stopPositions.length; i++) {
            if (normalizedValue <= stopPositions[i]) {
                if (i == 0) {
                    return colorRamp[0]; // normalized value is at or below the first stop
                }
                stopPositionHigh = stopPositions[i];
                stopPositionLow = stopPositions[i - 1];
                stopLow = colorRamp[i - 1];
                stopHigh = colorRamp[i];
                break;
            }
        }

        if (stopLow == null) {
            return colorRamp[colorRamp.length - 1]; // All stop positions are lower than the
            // normalized value
        }

        // stopPercentage is the value's position between the two surrounding stops. Each channel
        // below is blended by it and truncated toward zero by the int cast.
        double stopRange = stopPositionHigh - stopPositionLow;
        double stopPercentage = (normalizedValue - stopPositionLow) / stopRange;

        // Linear interpolate each of the three values between the two colors
        int red = (int) (stopLow.getRed() + stopPercentage * (stopHigh.getRed() - stopLow.getRed
                ()));
        int green = (int) (stopLow.getGreen() + stopPercentage * (stopHigh.getGreen() -
                stopLow.getGreen()));
        int blue = (int) (stopLow.getBlue() + stopPercentage * (stopHigh.getBlue() - stopLow
                .getBlue()));

        return new ColorStop(red, green, blue);
    }

    private static class ColorStop {
        private final int red;
        private final int green;
        private final int blue;

        public ColorStop(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getBlue() {
            return blue;
        }

        public int toColor() {
            return Color.rgb(red, green, blue);
        }

        public int getGreen() {
            return green;
        }

        public int getRed() {
            return red;
        }
    }
}
