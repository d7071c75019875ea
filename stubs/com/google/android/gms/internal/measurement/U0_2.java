/* Stand-in for the Google measurement SDK (Firebase Analytics), which no registry serves: events go to the log only. */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementSdk;

/**
 * Holds the one measurement SDK of the process.
 */
public final class U0_2 {

    private static U0_2 instance;

    private final MeasurementSdk sdk;

    private U0_2(MeasurementSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * The instance, made on first use. Measurement starts enabled unless the bundle says
     * "dataCollectionDefaultEnabled" is false.
     */
    public static synchronized U0_2 g(Context context, String origin, String appId, String appName, Bundle bundle) {
        if (instance == null) {
            boolean enabled = bundle == null || bundle.getBoolean("dataCollectionDefaultEnabled", true);
            instance = new U0_2(new MeasurementSdk(enabled));
        }
        return instance;
    }

    /** The measurement SDK. */
    public MeasurementSdk w() {
        return sdk;
    }
}
