/*
 * Compares the GPS altitude with an elevation looked up for the same position, and reports the
 * difference to a listener as a correction. onSample runs at most one lookup at a time, and only
 * within a window counted from the first lookup. Once that window has passed, later samples ask
 * the listener for calibration instead. The lookup callbacks clear the in-flight lookup so the
 * next sample can start another, and release cancels and detaches a lookup that is still pending.
 */
package com.lanteza.meter;

final class ElevationCalibrator {

    private CalibrationListener listener;
    /**
     * Time of the first lookup. It is never reset, so the window counts from it for the
     * calibrator's whole life.
     */
    private Timestamp minSample;
    private Timestamp lastSample;
    private ElevationLookup lookup;

    abstract static class CalibrationListener {
        abstract void onCalibrated(ElevationCalibrator calibrator, double altitudeCorrection);
        abstract void onCalibrationNeeded(ElevationCalibrator calibrator);
    }

    void release() {
        // The listener is detached before cancelling, so no callback reaches this calibrator after
        // release.
        if (this.lookup != null) {
            this.lookup.setListener(null);
            this.lookup.cancel();
            this.lookup = null;
        }
    }

    void onSample(CoordinateConverter point) {
        if (this.lookup == null && AppUtils.hasLocation(point) && AppUtils.hasAltitude(point)) {
            final double altitude = point.getAltitude();
            if (altitude != 0.0d && FeatureGate.checkTier(Feature.ElevationLookup)) {
                Timestamp tod = Timestamp.now();
                // The elapsed time since the first lookup is the negated timeSince. For example,
                // after a first lookup at 0, a second may start from 10 up to just under 20, and a
                // sample at 20 or later falls through to onCalibrationNeeded.
                if (this.minSample == null || -(this.minSample.timeSince(tod)) < 20.0d) {
                    // lookups are spaced at least 10 apart
                    if (this.lastSample == null || -(this.lastSample.timeSince(tod)) >= 10.0d) {
                        if (this.minSample == null) {
                            this.minSample = tod;
                        }
                        this.lastSample = tod;
                        this.lookup = new ElevationLookup();
                        this.lookup.setListener(new ElevationLookup.ElevationListener() {
                            @Override
                            void onElevation(ElevationLookup lookup, double elevationValue) {
                                if (ElevationCalibrator.this.listener != null) {
                                    // The correction is the looked-up elevation minus the GPS
                                    // altitude captured with the sample. For example, 120 looked
                                    // up against 100 gives +20.
                                    ElevationCalibrator.this.listener.onCalibrated(ElevationCalibrator.this, elevationValue - altitude);
                                    // If the window has passed by the time the result arrives, the
                                    // listener is also asked for calibration.
                                    if (-ElevationCalibrator.this.minSample.timeSinceNow() >= 20.0d) {
                                        ElevationCalibrator.this.listener.onCalibrationNeeded(ElevationCalibrator.this);
                                    }
                                }
                                ElevationCalibrator.this.lookup = null;
                            }

                            @Override
                            void onError(ElevationLookup lookup, Exception ex) {
                                ApplicationLog.logFormatted("Calibration elevationLookupFailed", "%s", String.valueOf(ex));
                                ElevationCalibrator.this.lookup = null;
                            }
                        });
                        this.lookup.lookup(point.getLatitude(), point.getLongitude());
                        return;
                    }
                    return;
                }
                if (this.lookup == null && this.listener != null) {
                    this.listener.onCalibrationNeeded(this);
                }
            }
        }
    }

    void setListener(CalibrationListener listener) {
        this.listener = listener;
    }
}
