package com.lanteza.meter;

/**
 * Callback base for metric events. Non-abstract handlers do nothing by default, so a subclass
 * overrides only the events it cares about.
 */
abstract class MetricListener {

    void onAccumulate(double d, MetricKind kind) {}
    void onAltitude(double d) {}
    /**
     * Abstract members must be implemented by every subclass, which must also answer isActive and
     * isReady.
     */
    abstract void onAverage(double d, DistanceUnit units, MetricKind kind, MetricKind kind2);
    void onBlock(int i, MetricKind kind) {}
    abstract void onBounds(double d, double d2);
    void onCadence(double d, MetricKind kind) {}
    void onCount(int i, MetricKind kind) {}
    void onDistance(double d, MetricKind kind) {}
    void onDistanceUnits(double d, DistanceUnit units, MetricKind kind) {}
    void onDuration(double d, MetricKind kind) {}
    void onElapsed(long j, MetricKind kind) {}
    void onFinish() {}
    void onFrame(int i, MetricKind kind) {}
    void onGain(int i, MetricKind kind) {}
    void onHeartRate(double d) {}
    void onHalt() {}
    void onIndexed(int i, DistanceUnit units, MetricKind kind) {}
    void onIndexedMetric(int i, DistanceUnit units, MetricKind kind) {}
    void onLabel(String str, boolean z) {}
    void onLap(int i, MetricKind kind) {}
    void onLapEnd(int i, MetricKind kind) {}
    void onLevel(int i, MetricKind kind) {}
    void onLoss(int i, MetricKind kind) {}
    abstract void onMax(double d, DistanceUnit units, MetricKind kind);
    void onMetric(DistanceUnit units, MetricKind kind) {}
    void onMin(double d, MetricKind kind) {}
    void onNamed(String str, MetricKind kind) {}
    void onNamedValue(String str, double d, DistanceUnit units, MetricKind kind) {}
    void onOffset(int i, MetricKind kind) {}
    void onPathPoint(Timestamp timestamp, MetricKind kind) {}
    void onPoint(Ranking ranking, DistanceUnit units, MetricKind kind) {}
    void onPosition(int i, MetricKind kind) {}
    void onRate(double d, MetricKind kind) {}
    void onReset() {}
    void onResume() {}
    void onRange(int index, double radius) {}
    void onRangeUnits(int index, double radius, DistanceUnit units) {}
    void onScale(double scale) {}
    void onRecord(Ranking ranking, MetricKind kind) {}
    void onSegment(double d, Ranking ranking, DistanceUnit units, MetricKind kind) {}
    void onSegmentEnd(double d, Ranking ranking, MetricKind kind) {}
    void onSettings(RunModel.Direction direction) {}
    void onSpeed(double d) {}
    void onSpeedChanged(double d, DistanceUnit units) {}
    void onSplit(MetricKind kind) {}
    void onStart(MetricKind kind) {}
    void onState(int i) {}
    void onStep(int i, MetricKind kind) {}
    abstract void onSummary(DistanceUnit units, MetricKind kind, MetricKind kind2);
    abstract void onSummaryEnd(DistanceUnit units, MetricKind kind, MetricKind kind2);
    void onTick(double d, MetricKind kind) {}
    void onTimestamp(long j, MetricKind kind) {}
    abstract void onTotal(double d, MetricKind kind);
    abstract void onTotals(double d, DistanceUnit units, MetricKind kind, MetricKind kind2);
    void onTypedUpdate(ActivityType5 bicycle, DistanceUnit units, MetricKind kind) {}
    void onUnitsChanged(DistanceUnit units) {}
    abstract void onValue(double d, DistanceUnit units, MetricKind kind);
    abstract void onYield(double d, MetricKind kind);
    /**
     * Whether this listener should currently receive events.
     */
    abstract boolean isActive();
    /**
     * Whether this listener is ready for the given kind of metric.
     */
    abstract boolean isReady(MetricKind kind);
    void onLocation(Timestamp timestamp, MetricKind kind) {}
}
