/* Stand-in for the Firebase Analytics connector internals, which no registry serves. */
package com.google.firebase.analytics.connector.internal;

import analytics.connector.AnalyticsConnectorListener;

import measurement.MeasurementSdk;

/**
 * The listener registered for one origin (clx).
 */
public final class d_2 {

    private final MeasurementSdk appMeasurement;
    private final AnalyticsConnectorListener listener;

    public d_2(MeasurementSdk appMeasurement, AnalyticsConnectorListener listener) {
        this.appMeasurement = appMeasurement;
        this.listener = listener;
    }
}
