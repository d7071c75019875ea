package com.lanteza.meter;

import java.util.Arrays;
import java.util.List;

/**
 * The GATT service, characteristic and descriptor UUIDs the app handles, in the lower-case form
 * that UUID.toString() gives, so they compare with equals.
 */
abstract class BleUuids
{
    private static final String BASE_PREFIX = "0000";
    private static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    static final String DEVICE_INFO_SERVICE = fromShort(0x180a);
    static final String VALUE_SERVICE = fromShort(0x180f);
    static final String HEART_RATE_SERVICE = fromShort(0x180d);
    static final String CYCLING_SPEED_AND_CADENCE_SERVICE = fromShort(0x1816);
    static final String CYCLING_POWER_SERVICE = fromShort(0x1818);

    static final String MANUFACTURER_NAME = fromShort(0x2a29);
    static final String HARDWARE_REVISION = fromShort(0x2a27);
    static final String FIRMWARE_REVISION = fromShort(0x2a26);
    static final String BATTERY_LEVEL = fromShort(0x2a19);
    static final String HEART_RATE_MEASUREMENT = fromShort(0x2a37);
    static final String cscMeasurementUuid = fromShort(0x2a5b);
    static final String cscFeatureUuid = fromShort(0x2a5c);
    static final String MEASUREMENT = fromShort(0x2a63);
    static final String FEATURES = fromShort(0x2a65);

    static final String CLIENT_CHARACTERISTIC_CONFIG = fromShort(0x2902);

    private static String fromShort(int shortUuid)
    {
        return BASE_PREFIX + String.format("%04x", shortUuid) + BASE_SUFFIX;
    }

    /**
     * The services that get a wrapper and that a discovery scan looks for.
     */
    static List<String> supportedServiceUuids()
    {
        return Arrays.asList(DEVICE_INFO_SERVICE, VALUE_SERVICE, HEART_RATE_SERVICE,
                CYCLING_SPEED_AND_CADENCE_SERVICE, CYCLING_POWER_SERVICE);
    }

    /**
     * A UUID on the Bluetooth base gives its four hex digits in upper case, "180D" for the heart
     * rate service; any other UUID is returned as it is.
     */
    static String toShortForm(String uuid)
    {
        if (uuid != null && uuid.length() == 36 && uuid.startsWith(BASE_PREFIX) && uuid.toLowerCase().endsWith(BASE_SUFFIX))
        {
            return uuid.substring(4, 8).toUpperCase();
        }
        return uuid;
    }
}
