/*
 * Maps GATT characteristic UUIDs to 16-bit type codes and classifies those codes. getUuidCode
 * extracts a code from a UUID and keeps it only if it is in its known list, otherwise returning
 * GATT_NONE; AndroidBleCharacteristic uses that result to decide whether to wrap a characteristic
 * at all. The other methods are pure lookups over the same constants: group tests, a per-model
 * support filter, a readability rule and a display name. A new characteristic must be added to
 * getUuidCode, isSupportedForModel and getCharacteristicName, because the last two assert on codes
 * they do not list.
 */
package ble;

import app.bike.BikeModel;
import app.log.LogHelper;
import java.util.UUID;

public abstract class GattCharacteristicTypes {
    /**
     * Takes characters 4 to 7 of the UUID's string form as hex. For
     * 00002a37-0000-1000-8000-00805f9b34fb that slice is "2a37", giving 0x2A37, which is
     * HEARTRATE_MEASUREMENT. The same slice is taken from 128-bit custom UUIDs, so any two UUIDs
     * that share those four digits map to the same code.
     */
    public static int getUuidCode(UUID uuid) {
        int value=0;
        try {
            String uuidString = uuid.toString();
            // Four hex digits always parse to 0 through 0xFFFF. A non-hex slice, or a null uuid,
            // throws inside the try and leaves value at 0.
            value = Integer.parseInt(uuidString.substring(4, 8), 16);
        }
        catch (Exception ex) {
            LogHelper.error2("BTLECharacteristicType", "getUuidCode Exception", ex);
            ex.printStackTrace();
        }
        // Whitelist: any parsed code not listed falls to default and becomes 0 (GATT_NONE). For
        // example, 0x2A38 returns 0.
        switch(value)
        {
        case HEARTRATE_MEASUREMENT:
        case CYC_SPEED_CADENCE_MEASUREMENT:
        case CYC_POWER_METER_MEASUREMENT:
        case CYC_POWER_METER_FEATURE:
        case CYC_POWER_METER_CONTROL_POINT:
        case GENERAL_DEVICE_NAME:
        case GENERAL_APPEARANCE:
        case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
        case SENSOR_LOCATION:
        case BATTERY_LEVEL:
        case BATTERY_POWER_STATE:
        case BATTERY_LEVEL_STATE:
        case DEVICE_SYSTEM_ID:
        case DEVICE_MODEL_NUMBER:
        case DEVICE_SERIAL_NUMBER:
        case DEVICE_FIRMWARE_REV:
        case DEVICE_HARDWARE_REV:
        case DEVICE_SOFTWARE_REV:
        case DEVICE_MANUFACTURER_NAME:
        case RUN_SPEED_CADENCE_MEASUREMENT:
        case INDOOR_BIKE_DATA:
        case FITNESS_MACHINE_FEATURE:
        case FITNESS_MACHINE_CONTROL_POINT:
        case FITNESS_MACHINE_STATUS:
        case SUPPORTED_POWER_RANGE:
        case SUPPORTED_RESISTANCE_LEVEL_RANGE:
        case WEIGHT:
        case ANCS_HEADER:
        case ANCS_DATA:
        case ANCS_CP:
        case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
        case GYMCONN_FE_MEASUREMENT:
        case GYMCONN_FE_TYPE:
        case GYMCONN_FE_PROGRAM_NAME:
        case GYMCONN_FE_STATE_NAME:
        case GYMCONN_FE_STATE:
        case GYMCONN_FE_USER_DATA_CONTROL_POINT:
        case GYMCONN_FE_CONTROL_CONTROL_POINT:
        case FIRMWARE_CONTROL_POINT:
        case SCALE_CONTROL_POINT:
        case FIRMWARE_DEBUG:
        case DATA_TRANSFER_CONTROL_POINT:
        case DISPLAY_CONTROL_POINT:
        case CYC_POWER_METER_WAHOO_CONTROL_POINT:
        case DISPLAY_WAHOO_ENVIRONMENTAL:
        case WAHOO_CONNECTION_CONTROL_POINT:
        case MOTION_ANALYSIS_MEASUREMENT:
        case TICKRX_CONTROL_POINT:
        case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
        case WAHOO_BIKE_CONTROL_POINT:
        case WAHOO_HEADWIND_CONTROL_POINT:
        case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
        case WAHOO_DFU_CONTROL_POINT:
        case WAHOO_DFU_PACKET:
        case NORDIC_DFU_CONTROL_POINT:
        case NORDIC_DFU_PACKET:
        case WAHOO_SENSOR_DIAGNOSTIC:
        case BOLT_SENSOR:
        case BOLT_CFG:
        case BOLT_WORKOUT:
        case BOLT_NOTIF:
        case BOLT_FIT:
        case BOLT_SHARE:
        case BOLT_WIFI:
        case BOLT_FILE:
            break;
        default:
            value = 0;
        }
        return value;
    }

    /**
     * True for exactly the seven codes listed, which include WEIGHT alongside the fitness machine
     * characteristics; every other code gives false.
     */
    public static boolean isFitnessMachineType(int type)
    {
        switch(type)
        {
        case GattCharacteristicTypes.WEIGHT:
        case GattCharacteristicTypes.FITNESS_MACHINE_FEATURE:
        case GattCharacteristicTypes.INDOOR_BIKE_DATA:
        case GattCharacteristicTypes.SUPPORTED_POWER_RANGE:
        case GattCharacteristicTypes.SUPPORTED_RESISTANCE_LEVEL_RANGE:
        case GattCharacteristicTypes.FITNESS_MACHINE_CONTROL_POINT:
        case GattCharacteristicTypes.FITNESS_MACHINE_STATUS:
            return true;
        }
        return false;
    }
    /**
     * Only these three codes count. Other codes whose names end in CONTROL_POINT, such as
     * FIRMWARE_CONTROL_POINT, return false.
     */
    public static boolean isControlPoint(int type)
    {
        switch(type)
        {
        case GattCharacteristicTypes.CYC_POWER_METER_CONTROL_POINT:
        case GattCharacteristicTypes.CYC_POWER_METER_WAHOO_CONTROL_POINT:
        case GattCharacteristicTypes.FITNESS_MACHINE_CONTROL_POINT:
            return true;
        }
        return false;
    }

    /**
     * Each code getUuidCode can return, GATT_NONE included, has an explicit case, so the assert in
     * default fires only for codes obtained some other way. model is read only for the connection
     * control point case, which is true for a single BikeModel value; a null model there simply
     * gives false.
     */
    public static boolean isSupportedForModel(int type, BikeModel model)
    {
        switch(type)
        {
        case NORDIC_DFU_CONTROL_POINT:
        case NORDIC_DFU_PACKET:
        case HEARTRATE_MEASUREMENT:
        case RUN_SPEED_CADENCE_MEASUREMENT:
        case CYC_SPEED_CADENCE_MEASUREMENT:
        case CYC_POWER_METER_MEASUREMENT:
        case INDOOR_BIKE_DATA:
        case DISPLAY_WAHOO_ENVIRONMENTAL:
        case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
        case BOLT_WIFI:
        case BOLT_CFG:
        case BOLT_SHARE:
        case GYMCONN_FE_PROGRAM_NAME:
        case BOLT_WORKOUT:
        case GYMCONN_FE_MEASUREMENT:
        case GYMCONN_FE_STATE:
        case GYMCONN_FE_TYPE:
        case GYMCONN_FE_STATE_NAME:
        case BOLT_FIT:
        case WAHOO_DFU_PACKET:
        case WAHOO_DFU_CONTROL_POINT:
        case BOLT_FILE:
        case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
        case WAHOO_HEADWIND_CONTROL_POINT:
        case WAHOO_BIKE_CONTROL_POINT:
        case WAHOO_SENSOR_DIAGNOSTIC:
        case FITNESS_MACHINE_STATUS:
        case FIRMWARE_CONTROL_POINT:
        case DISPLAY_CONTROL_POINT:
        case DATA_TRANSFER_CONTROL_POINT:
        case MOTION_ANALYSIS_MEASUREMENT:
        case TICKRX_CONTROL_POINT:
        case BOLT_NOTIF:
        case BOLT_SENSOR:
        case GYMCONN_FE_USER_DATA_CONTROL_POINT:
            return true;
        // The one model-dependent case; every other listed code gives the same answer for all
        // models.
        case WAHOO_CONNECTION_CONTROL_POINT:
            return (model==BikeModel.TIMEX_M054);
        case GATT_NONE:
        case GENERAL_DEVICE_NAME:
        case GENERAL_APPEARANCE:
        case CYC_POWER_METER_FEATURE:
        case CYC_POWER_METER_CONTROL_POINT:
        case ANCS_HEADER:
        case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
        case SENSOR_LOCATION:
        case WEIGHT:
        case FITNESS_MACHINE_FEATURE:
        case SUPPORTED_RESISTANCE_LEVEL_RANGE:
        case ANCS_DATA:
        case ANCS_CP:
        case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
        case GYMCONN_FE_CONTROL_CONTROL_POINT:
        case BATTERY_LEVEL:
        case BATTERY_POWER_STATE:
        case BATTERY_LEVEL_STATE:
        case DEVICE_SYSTEM_ID:
        case DEVICE_MODEL_NUMBER:
        case DEVICE_SERIAL_NUMBER:
        case DEVICE_FIRMWARE_REV:
        case DEVICE_HARDWARE_REV:
        case DEVICE_SOFTWARE_REV:
        case DEVICE_MANUFACTURER_NAME:
        case SUPPORTED_POWER_RANGE:
        case FITNESS_MACHINE_CONTROL_POINT:
        case SCALE_CONTROL_POINT:
        case FIRMWARE_DEBUG:
        case CYC_POWER_METER_WAHOO_CONTROL_POINT:
            return false;
        // Any code outside both lists, for example 0x2A38, triggers an assertion and is treated as
        // unsupported.
        default:
            LogHelper.assertFailed(type);
            return false;
        }
    }
    /**
     * Blacklist: the ten codes listed return false, and every other int, including GATT_NONE and
     * unknown codes, returns true. This is independent of AndroidBleCharacteristic.canRead, which
     * checks the peripheral's property bits.
     */
    public static boolean isReadable(int type)
    {
        switch(type)
        {
        case GENERAL_APPEARANCE:
        case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
        case BOLT_WIFI:
        case BOLT_CFG:
        case BOLT_SHARE:
        case BOLT_WORKOUT:
        case BOLT_NOTIF:
        case BOLT_SENSOR:
        case BOLT_FIT:
        case BOLT_FILE:
            return false;
        default:
            return true;
        }
    }

    /**
     * Display names for logging. Every defined constant has a case, and GATT_NONE maps to
     * "UNKNOWN".
     */
    public static String getCharacteristicName(int type)
    {
        switch(type)
        {
        case NORDIC_DFU_CONTROL_POINT:
            return "NORDIC_DFU_CONTROL_POINT";
        case NORDIC_DFU_PACKET:
            return "NORDIC_DFU_PACKET";
        case GATT_NONE:
            return "UNKNOWN";
        case HEARTRATE_MEASUREMENT:
            return "HEARTRATE_MEASUREMENT";
        case WEIGHT:
            return "WEIGHT";
        case MOTION_ANALYSIS_MEASUREMENT:
            return "MOTION_ANALYSIS_MEASUREMENT";

        case CYC_SPEED_CADENCE_MEASUREMENT:
            return "CYC_SPEED_CADENCE_MEASUREMENT";
        case CYC_POWER_METER_MEASUREMENT:
            return "CYC_POWER_METER_MEASUREMENT";
        case CYC_POWER_METER_FEATURE:
            return "CYC_POWER_METER_FEATURE";
        case CYC_POWER_METER_CONTROL_POINT:
            return "CYC_POWER_METER_CONTROL_POINT";

        case GENERAL_DEVICE_NAME:
            return "GENERAL_DEVICE_NAME";
        case GENERAL_APPEARANCE:
            return "GENERAL_APPEARANCE";
        case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
            return "GENERAL_PERIPHERAL_PREF_CONN_PARAMS";
        case SENSOR_LOCATION:
            return "SENSOR_LOCATION";

        case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
            return "GYMCONN_FE_SENSOR_MEASUREMENT_INPUT";
        case GYMCONN_FE_MEASUREMENT:
            return "GYMCONN_FE_MEASUREMENT";
        case GYMCONN_FE_TYPE:
            return "GYMCONN_FE_TYPE";
        case GYMCONN_FE_PROGRAM_NAME:
            return "GYMCONN_FE_PROGRAM_NAME";
        case GYMCONN_FE_STATE_NAME:
            return "GYMCONN_FE_STATE_NAME";
        case GYMCONN_FE_STATE:
            return "GYMCONN_FE_STATE";
        case GYMCONN_FE_USER_DATA_CONTROL_POINT:
            return "GYMCONN_FE_USER_DATA_CONTROL_POINT";
        case GYMCONN_FE_CONTROL_CONTROL_POINT:
            return "GYMCONN_FE_CONTROL_CONTROL_POINT";

        case FIRMWARE_DEBUG:
            return "FIRMWARE_DEBUG";
        case FIRMWARE_CONTROL_POINT:
            return "FIRMWARE_CONTROL_POINT";
        case SCALE_CONTROL_POINT:
            return "SCALE_CONTROL_POINT";
        case DATA_TRANSFER_CONTROL_POINT:
            return "DATA_TRANSFER_CONTROL_POINT";
        case DISPLAY_CONTROL_POINT:
            return "DISPLAY_CONTROL_POINT";
        case CYC_POWER_METER_WAHOO_CONTROL_POINT:
            return "CYC_POWER_METER_ACME_CONTROL_POINT";
        case WAHOO_CONNECTION_CONTROL_POINT:
            return "ACME_CONNECTION_CONTROL_POINT";
        case TICKRX_CONTROL_POINT:
            return "TICKRX_CONTROL_POINT";
        case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
            return "TICKRX_MOTION_ANALYSIS_CUMULATIVE";
        case DISPLAY_WAHOO_ENVIRONMENTAL:
            return "DISPLAY_ACME_ENVIRONMENTAL";
        case WAHOO_HEADWIND_CONTROL_POINT:
            return "ACME_HEADWIND_CONTROL_POINT";
        case WAHOO_BIKE_CONTROL_POINT:
            return "ACME_BIKE_CONTROL_POINT";
        case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
            return "ACME_ADVANCED_TRAINER_CONTROL_POINT";
        case WAHOO_DFU_CONTROL_POINT:
            return "ACME_DFU_CONTROL_POINT";
        case WAHOO_DFU_PACKET:
            return "ACME_DFU_PACKET";
        case WAHOO_SENSOR_DIAGNOSTIC:
            return "ACME_SENSOR_DIAGNOSTIC";
        case RUN_SPEED_CADENCE_MEASUREMENT:
            return "RUN_SPEED_CADENCE_MEASUREMENT";
        case INDOOR_BIKE_DATA:
            return "INDOOR_BIKE_DATA";
        case FITNESS_MACHINE_FEATURE:
            return "FITNESS_MACHINE_FEATURE";
        case FITNESS_MACHINE_CONTROL_POINT:
            return "FITNESS_MACHINE_CONTROL_POINT";
        case FITNESS_MACHINE_STATUS:
            return "FITNESS_MACHINE_STATUS";
        case SUPPORTED_POWER_RANGE:
            return "SUPPORTED_POWER_RANGE";
        case SUPPORTED_RESISTANCE_LEVEL_RANGE:
            return "SUPPORTED_RESISTANCE_LEVEL_RANGE";

        case DEVICE_MANUFACTURER_NAME:
            return "DEVICE_MANUFACTURER_NAME";
        case DEVICE_SOFTWARE_REV:
            return "DEVICE_SOFTWARE_REV";
        case DEVICE_HARDWARE_REV:
            return "DEVICE_HARDWARE_REV";
        case DEVICE_FIRMWARE_REV:
            return "DEVICE_FIRMWARE_REV";
        case DEVICE_SERIAL_NUMBER:
            return "DEVICE_SERIAL_NUMBER";
        case DEVICE_MODEL_NUMBER:
            return "DEVICE_MODEL_NUMBER";
        case DEVICE_SYSTEM_ID:
            return "DEVICE_SYSTEM_ID";

        case BATTERY_LEVEL:
            return "BATTERY_LEVEL";
        case BATTERY_POWER_STATE:
            return "BATTERY_POWER_STATE";
        case BATTERY_LEVEL_STATE:
            return "BATTERY_LEVEL_STATE";
        case ANCS_HEADER:
            return "ANCS_HEADER";
        case ANCS_DATA:
            return "ANCS_DATA";
        case ANCS_CP:
            return "ANCS_CP";

        case BOLT_SENSOR:
            return "BOLT_SENSOR";
        case BOLT_CFG:
            return "BOLT_CFG";
        case BOLT_WORKOUT:
            return "BOLT_WORKOUT";
        case BOLT_NOTIF:
            return "BOLT_NOTIF";
        case BOLT_FIT:
            return "BOLT_FIT";
        case BOLT_SHARE:
            return "BOLT_SHARE";
        case BOLT_WIFI:
            return "BOLT_WIFI";
        case BOLT_FILE:
            return "BOLT_FILE";

        // An unlisted code, for example 5, asserts and then gives "UNKNOWN_5" instead of throwing.
        default:
            LogHelper.assertFailed(type);
            return "UNKNOWN_"+type;
        }
    }

    /**
     * Sentinel that getUuidCode returns both for unknown UUIDs and for its own parse failures.
     */
    public static final int GATT_NONE = 0;

    /**
     * Outside the 0x2Axx range, but read from the same four UUID digits as every other code.
     */
    public static final int ANCS_HEADER = 0x120D;
    public static final int ANCS_DATA = 0xC6E9;
    public static final int ANCS_CP = 0xD8F3;


    /**
     * Values from 0x2A00 to 0x2AFF are 16-bit Bluetooth assigned numbers carried in the standard
     * base UUID. The 0xExxx values further down are read from the same position in 128-bit UUIDs.
     */
    public static final int GENERAL_DEVICE_NAME = 0x2A00;
    public static final int GENERAL_APPEARANCE = 0x2A01;
    public static final int GENERAL_PERIPHERAL_PREF_CONN_PARAMS = 0x2A04;
    public static final int SENSOR_LOCATION = 0x2A5D;


    // Standard GATT characteristics
    public static final int HEARTRATE_MEASUREMENT = 0x2a37;
    // Cycling Speed and Cadence Service
    public static final int CYC_SPEED_CADENCE_MEASUREMENT = 0x2A5B;

    // Cycling Power Service
    public static final int CYC_POWER_METER_MEASUREMENT = 0x2A63;
    public static final int CYC_POWER_METER_FEATURE = 0x2A65;
    public static final int CYC_POWER_METER_CONTROL_POINT = 0x2A66;
    public static final int CYC_POWER_METER_WAHOO_CONTROL_POINT = 0xE005;

    public static final int RUN_SPEED_CADENCE_MEASUREMENT = 0x2A53;
    public static final int INDOOR_BIKE_DATA = 0x2AD2;
    public static final int FITNESS_MACHINE_FEATURE = 0x2ACC;
    public static final int SUPPORTED_POWER_RANGE = 0x2AD8;
    public static final int SUPPORTED_RESISTANCE_LEVEL_RANGE = 0x2AD6;
    public static final int FITNESS_MACHINE_CONTROL_POINT = 0x2AD9;
    public static final int FITNESS_MACHINE_STATUS = 0x2ADA;

    // Device Information Service
    public static final int DEVICE_MANUFACTURER_NAME = 0x2A29;
    public static final int DEVICE_SOFTWARE_REV = 0x2A28;
    public static final int DEVICE_HARDWARE_REV = 0x2A27;
    public static final int DEVICE_FIRMWARE_REV = 0x2A26;
    public static final int DEVICE_SERIAL_NUMBER = 0x2A25;
    public static final int DEVICE_MODEL_NUMBER = 0x2A24;
    public static final int DEVICE_SYSTEM_ID = 0x2A23;

    // Battery Service
    public static final int BATTERY_LEVEL = 0x2A19;
    public static final int BATTERY_POWER_STATE = 0x2A1A;
    public static final int BATTERY_LEVEL_STATE = 0x2A1B;

    // Proprietary characteristics
    public static final int FIRMWARE_CONTROL_POINT = 0xE002;
    public static final int SCALE_CONTROL_POINT = 0xE003;
    public static final int FIRMWARE_DEBUG = 0xE004;
    public static final int DATA_TRANSFER_CONTROL_POINT = 0xE007;
    public static final int DISPLAY_CONTROL_POINT = 0xE006;
    public static final int WAHOO_CONNECTION_CONTROL_POINT = 0xE009;

    public static final int TICKRX_CONTROL_POINT = 0xE011;

    public static final int MOTION_ANALYSIS_MEASUREMENT = 0xE010;
    public static final int DISPLAY_WAHOO_ENVIRONMENTAL = 0xE00B;
    public static final int TICKRX_MOTION_ANALYSIS_CUMULATIVE = 0xE00E;
    public static final int WEIGHT = 0x2A98;

    /**
     * Three consecutive control point codes, 0xE037 to 0xE039, each supported for every model by
     * isSupportedForModel.
     */
    public static final int WAHOO_BIKE_CONTROL_POINT = 0xE039;
    public static final int WAHOO_HEADWIND_CONTROL_POINT = 0xE038;
    public static final int WAHOO_ADVANCED_TRAINER_CONTROL_POINT = 0xE037;

    /**
     * Firmware update pairs, each a packet code and a control point code; isSupportedForModel
     * reports all four as supported for every model.
     */
    public static final int WAHOO_DFU_CONTROL_POINT = 0xE030;
    public static final int WAHOO_DFU_PACKET = 0xE02F;
    public static final int NORDIC_DFU_PACKET = 0x1532;
    public static final int NORDIC_DFU_CONTROL_POINT = 0x1531;

    public static final int WAHOO_SENSOR_DIAGNOSTIC = 0xE03B;

    /**
     * Codes in this group interleave with the group below within 0xE016 to 0xE028. Each value must
     * stay unique across the class, because a duplicate would make the switch statements fail to
     * compile.
     */
    public static final int GYMCONN_FE_SENSOR_MEASUREMENT_INPUT = 0xE016;
    public static final int GYMCONN_FE_MEASUREMENT = 0xE01D;
    public static final int GYMCONN_FE_TYPE = 0xE01F;
    public static final int GYMCONN_FE_PROGRAM_NAME = 0xE01B;
    public static final int GYMCONN_FE_STATE_NAME = 0xE020;
    public static final int GYMCONN_FE_STATE = 0xE01E;
    public static final int GYMCONN_FE_USER_DATA_CONTROL_POINT = 0xE024;
    public static final int GYMCONN_FE_CONTROL_CONTROL_POINT = 0xE028;


    /**
     * isReadable reports every code in this group as unreadable. populateCharacteristics drops the
     * FIT entry whenever the FILE entry is present.
     */
    public static final int BOLT_SENSOR = 0xE023;
    public static final int BOLT_CFG = 0xE019;
    public static final int BOLT_WORKOUT = 0xE01C;
    public static final int BOLT_NOTIF = 0xE022;
    public static final int BOLT_FIT = 0xE027;
    public static final int BOLT_SHARE = 0xE01A;
    public static final int BOLT_WIFI = 0xE018;
    public static final int BOLT_FILE = 0xE036;
}
