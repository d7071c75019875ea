/*
 * Declares the callbacks through which metric producers report values, bounds, summaries and
 * events. Each callback is tagged with a MetricField and often a DistanceUnit. Most callbacks do
 * nothing by default, so a subclass overrides only what it shows. Eleven members are abstract and
 * must be implemented: the average, bounds, max, summary, summary end, total, totals, value and
 * yield callbacks, plus isActive and isReady.
 */
package com.lanteza.meter;

abstract class MetricListener {

    void onAccumulate(double d, MetricField kind) {}
    void onAltitude(double d) {}
    abstract void onAverage(double d, DistanceUnit units, MetricField kind, MetricField kind2);
    void onBlock(int i, MetricField kind) {}
    abstract void onBounds(double startTime, double endTime);
    void onCadence(double d, MetricField kind) {}
    void onCount(int i, MetricField kind) {}
    void onDistance(double d, MetricField kind) {}
    void onDistanceUnits(double d, DistanceUnit units, MetricField kind) {}
    void onDuration(double d, MetricField kind) {}
    /**
     * Overloaded with onElapsed(double, MetricField), and the argument type picks the method. An
     * int argument resolves to this long version, because long is the more specific widening.
     */
    void onElapsed(long j, MetricField kind) {}
    void onFinish() {}
    void onFrame(int i, MetricField kind) {}
    void onGain(int i, MetricField kind) {}
    /**
     * The one-argument double form and the int form with a MetricField are separate overloads.
     * Overriding one does not handle calls made to the other.
     */
    void onHeartRate(double d) {}
    void onHalt() {}
    void onIndexed(int i, DistanceUnit units, MetricField kind) {}
    void onIndexedMetric(int i, DistanceUnit units, MetricField kind) {}
    void onLabel(String name, boolean isPath) {}
    void onLap(int i, MetricField kind) {}
    void onLapEnd(int i, MetricField kind) {}
    void onLevel(int i, MetricField kind) {}
    void onLoss(int i, MetricField kind) {}
    abstract void onMax(double d, DistanceUnit units, MetricField kind);
    /**
     * Also overloaded by onMetric with a leading int id; the number of arguments tells them apart.
     */
    void onMetric(DistanceUnit units, MetricField kind) {}
    void onMin(double d, MetricField kind) {}
    void onNamed(String str, MetricField kind) {}
    void onNamedValue(String str, double d, DistanceUnit units, MetricField kind) {}
    void onOffset(int i, MetricField kind) {}
    void onPathPoint(Timestamp timestamp, MetricField kind) {}
    void onPoint(Ranking ranking, DistanceUnit units, MetricField kind) {}
    void onPosition(int i, MetricField kind) {}
    void onRate(double d, MetricField kind) {}
    void onReset() {}
    void onResume() {}
    void onRange(int index, double radius) {}
    /**
     * Separate from onRange, so a listener that needs the units must override this one as well.
     */
    void onRangeUnits(int index, double radius, DistanceUnit units) {}
    void onScale(double scale) {}
    void onRecord(Ranking ranking, MetricField kind) {}
    void onSegment(double d, Ranking ranking, DistanceUnit units, MetricField kind) {}
    void onSegmentEnd(double d, Ranking ranking, MetricField kind) {}
    void onSettings(RunModel.Direction direction) {}
    void onSpeed(double d) {}
    void onSpeedChanged(double d, DistanceUnit units) {}
    void onSplit(MetricField kind) {}
    void onStart(MetricField kind) {}
    void onState(int i) {}
    void onStep(int i, MetricField kind) {}
    abstract void onSummary(DistanceUnit units, MetricField kind, MetricField kind2);
    abstract void onSummaryEnd(DistanceUnit units, MetricField kind, MetricField kind2);
    void onTick(double d, MetricField kind) {}
    void onTimestamp(long j, MetricField kind) {}
    abstract void onTotal(double d, MetricField kind);
    abstract void onTotals(double d, DistanceUnit units, MetricField kind, MetricField kind2);
    void onTypedUpdate(ActivityKind bicycle, DistanceUnit units, MetricField kind) {}
    void onUnitsChanged(DistanceUnit units) {}
    abstract void onValue(double d, DistanceUnit units, MetricField kind);
    abstract void onYield(double d, MetricField kind);
    abstract boolean isActive();
    /**
     * Has no default answer; each subclass decides readiness for each MetricField.
     */
    abstract boolean isReady(MetricField kind);
    void onLocation(Timestamp timestamp, MetricField kind) {}
    void onMetric(int activityId, DistanceUnit units, MetricField kind) {}
    void onRouteMetric(int routeId, DistanceUnit units, MetricField kind) {}
    void onBalance(int balance, MetricField kind) {}
    void onEnergy(double energy, MetricField kind) {}
    void onIntegerValue(int amount, MetricField kind) {}
    void onBadGpsTime(double seconds) {}
    void onElapsed(double seconds, MetricField kind) {}
    void onBatteryUsage(double usage) {}
    void onWheelRpm(int rpm, MetricField kind) {}
    void onWheelRevs(long revolutions, MetricField kind) {}
    void onStop(long revolutions, MetricField kind) {}
    void onHeartRate(int heartRate, MetricField kind) {}
    void onPercent(int percent, MetricField kind) {}
}
