package com.ralrevio.crux.sensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bike.BikeModel;

/**
 * The device product type numbers that serial numbers and firmware requests carry, mapped from
 * the app's product types by the native library.
 */
public class CruxWahooProductTypeDevice {

    /**
     * Native value for a product with no device product type.
     */
    private static final int UNKNOWN = 0xFF;

    private static final boolean LIBRARY_LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("CruxAndroid");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            // native library unavailable: no product has a device product type
        }
        LIBRARY_LOADED = loaded;
    }

    /**
     * @return the device product type, or null when the model has none
     */
    @Nullable
    public static Integer fromProductType(@NonNull BikeModel model) {
        int nativeVal = LIBRARY_LOADED ? from_product_type(model.getCode()) : UNKNOWN;
        return nativeVal != UNKNOWN ? nativeVal : null;
    }

    private static native int from_product_type(int productType);
}
