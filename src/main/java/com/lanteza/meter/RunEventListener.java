package com.lanteza.meter;

/**
 * A MetricListener whose callbacks all default to doing nothing (and whose isReady/isActive
 * answer true), so a view overrides only the values it shows. StatsRefresher feeds it.
 */
abstract class RunEventListener extends MetricListener {

    @Override
    void onMin(double seconds, MetricField field) {
    }

    @Override
    void onValue(double meters, DistanceUnit unit, MetricField field) {
    }

    @Override
    void onMax(double meters, DistanceUnit unit, MetricField field) {
    }

    @Override
    void onAccumulate(double seconds, MetricField field) {
    }

    @Override
    void onTotals(double speed, DistanceUnit unit, MetricField field, MetricField paceField) {
    }

    @Override
    void onAverage(double pace, DistanceUnit unit, MetricField field, MetricField speedField) {
    }

    @Override
    void onSummaryEnd(DistanceUnit unit, MetricField speedField, MetricField paceField) {
    }

    @Override
    void onSummary(DistanceUnit unit, MetricField paceField, MetricField speedField) {
    }

    @Override
    void onBounds(double startTime, double endTime) {
    }

    @Override
    void onTotal(double amount, MetricField field) {
    }

    @Override
    void onYield(double seconds, MetricField field) {
    }

    @Override
    boolean isReady(MetricField field) {
        return true;
    }

    @Override
    boolean isActive() {
        return true;
    }
}
