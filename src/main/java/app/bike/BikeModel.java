package app.bike;

import java.util.Locale;

import app.capability.SensorMessages.MessageType;
import app.link.SensorType;

/**
 * The product types the SDK tells apart. The generic and internal types come first, so that the
 * first type of a sensor type is its default. A product is recognised by a device name that
 * begins with its name.
 */
public enum BikeModel {
    GENERIC_BIKE_POWER(SensorType.BIKE_POWER, null),
    GENERIC_BIKE_SPEED(SensorType.BIKE_SPEED, null),
    GENERIC_BIKE_CADENCE(SensorType.BIKE_CADENCE, null),
    GENERIC_BIKE_SPEED_CADENCE(SensorType.BIKE_SPEED_CADENCE, null),
    GENERIC_FOOTPOD(SensorType.FOOTPOD, null),
    GENERIC_HEARTRATE(SensorType.HEARTRATE, null),
    GENERIC_FITNESS_EQUIPMENT(SensorType.FITNESS_EQUIP, null),
    GENERIC_MUSCLE_OXYGEN(SensorType.MUSCLE_OXYGEN, null),
    GENERIC_GEAR_SELECTION(SensorType.GEAR_SELECTION, null),
    GENERIC_TYRE_PRESSURE(SensorType.TYRE_PRESSURE, null),
    GENERIC_BIKE_RADAR(SensorType.BIKE_RADAR, null),
    GENERIC_LEV(SensorType.LEV, null),
    INTERNAL_GPS(SensorType.GPS, null),
    INTERNAL_BAROMETER(SensorType.BAROM, null),
    INTERNAL_TEMPERATURE(SensorType.TEMP, null),
    INTERNAL_ACCELEROMETER(SensorType.ACCEL, null),
    INTERNAL_PPG(SensorType.HEARTRATE, null),
    ANCS(SensorType.ANCS, null),
    NORDIC_DFU_MODE(SensorType.DFU, null),
    WAHOO_DFU(SensorType.DFU, "DFU"),
    WAHOO_TICKR(SensorType.HEARTRATE, "TICKR"),
    WAHOO_TICKR_FIT(SensorType.HEARTRATE, "TICKR FIT"),
    WAHOO_TICKR_RUN(SensorType.HEARTRATE, "TICKR RUN"),
    WAHOO_TICKR_X(SensorType.HEARTRATE, "TICKR X"),
    WAHOO_BLUEHR(SensorType.HEARTRATE, "BlueHR"),
    WAHOO_BLUESC(SensorType.BIKE_SPEED_CADENCE, "BlueSC"),
    WAHOO_RPM(SensorType.BIKE_CADENCE, "RPM"),
    WAHOO_RPM_SPEED(SensorType.BIKE_SPEED, "RPM Speed"),
    WAHOO_KICKR(SensorType.FITNESS_EQUIP, "KICKR"),
    WAHOO_KICKR_SNAP(SensorType.FITNESS_EQUIP, "KICKR SNAP"),
    WAHOO_KICKR_CORE(SensorType.FITNESS_EQUIP, "KICKR CORE"),
    WAHOO_KICKR_BIKE(SensorType.FITNESS_EQUIP, "KICKR BIKE"),
    WAHOO_KICKR_CLIMB(SensorType.FITNESS_EQUIP, "KICKR CLIMB"),
    WAHOO_HEADWIND(SensorType.HEADWIND, "HEADWIND"),
    WAHOO_RFLKT(SensorType.DISPLAY, "RFLKT"),
    WAHOO_RFLKT_PLUS(SensorType.DISPLAY, "RFLKT+"),
    WAHOO_ELEMNT(SensorType.ELEMNT, "ELEMNT"),
    WAHOO_ELEMNT_ROAM(SensorType.ELEMNT, "ELEMNT ROAM"),
    WAHOO_ELEMNT_BOLT(SensorType.ELEMNT, "ELEMNT BOLT"),
    WAHOO_ELEMNT_BOLT2(SensorType.ELEMNT, "ELEMNT BOLT2"),
    WAHOO_ELEMNT_MINI(SensorType.DISPLAY, "ELEMNT MINI"),
    WAHOO_ELEMNT_RIVAL(SensorType.ELEMNT, "ELEMNT RIVAL"),
    WAHOO_POWER_PEDALS(SensorType.BIKE_POWER, "POWRLINK"),
    WAHOO_BALANCE(null, "BALANCE"),
    TIMEX_M054(SensorType.DISPLAY, "TIMEX M054"),
    MAGELLAN_ECHO(SensorType.DISPLAY, "ECHO"),
    MAGELLAN_BOISE(SensorType.DISPLAY, "BOISE"),
    CASIO_STB1000(SensorType.DISPLAY, "CASIO STB-1000"),
    STAGES_POWER(SensorType.BIKE_POWER, "STAGES"),
    KINETIC_IN_RIDE(SensorType.BIKE_POWER, "InRide"),
    POLAR_LOOK_KEO(SensorType.BIKE_POWER, "Polar LOOK"),
    TACX_SATORI(SensorType.BIKE_POWER, "Tacx Satori"),
    TACX_NEO(SensorType.FITNESS_EQUIP, "Tacx Neo"),
    ELITE_DIRETO(SensorType.FITNESS_EQUIP, "DIRETO"),
    POWER_BEAM_PRO_BT(SensorType.FITNESS_EQUIP, "PowerBeam"),
    FITIF_PM(SensorType.BIKE_POWER, "FITIF"),
    POWERTAP_P1_LEFT(SensorType.BIKE_POWER, "P1 L"),
    POWERTAP_P1_RIGHT(SensorType.BIKE_POWER, "P1 R"),
    POWERTAP_P1S(SensorType.BIKE_POWER, "P1S"),
    _2INPOWER(SensorType.BIKE_POWER, "2INPOWER"),
    POWER2MAX_NG(SensorType.BIKE_POWER, "power2max"),
    VIIIIVA_4IIII_HRM(SensorType.HEARTRATE, "4iiii Viiiiva"),
    VIIIIVA_4IIII_PRECISION_PM(SensorType.BIKE_POWER, "4iiii Precision"),
    ASSIOMA_PM_UNO(SensorType.BIKE_POWER, "ASSIOMA UNO"),
    ASSIOMA_PM_LEFT(SensorType.BIKE_POWER, "ASSIOMA L"),
    ASSIOMA_PM_RIGHT(SensorType.BIKE_POWER, "ASSIOMA R"),
    GARMIN_VECTOR_3(SensorType.BIKE_POWER, "Vector 3"),
    PIONEER_PM(SensorType.BIKE_POWER, "PIONEER"),
    CYCLEOPS_POWERCAL(SensorType.BIKE_POWER, "PowerCal"),
    CYCLEOPS_POWERTAP(SensorType.BIKE_POWER, "PowerTap"),
    SHIMANO_DI2(SensorType.GEAR_SELECTION, "Di2"),
    SLEEP_RATE_HR(SensorType.HEARTRATE, "SleepRate"),
    SCOSCHE_HRM(SensorType.HEARTRATE, "Scosche RHYTHM"),
    SCOSCHE_SPEED_CADENCE(SensorType.BIKE_SPEED_CADENCE, "Scosche CAD"),
    POLAR_RUN(SensorType.HEARTRATE, "Polar RUN"),
    MIO_GLOBAL_ALPHA(SensorType.HEARTRATE, "MIO GLOBAL"),
    BEETS_BLU(SensorType.HEARTRATE, "BEETS BLU"),
    PEAR_HRM(SensorType.HEARTRATE, "PEAR"),
    CATEYE_HR(SensorType.HEARTRATE, "CATEYE HR"),
    CATEYE_CSC(SensorType.BIKE_SPEED_CADENCE, "CATEYE SC"),
    MI_COACH_HRM(SensorType.HEARTRATE, "miCoach"),
    SMART_EASE_HR(SensorType.HEARTRATE, "SmartEase"),
    SPREE_FITNESS_MONITOR(SensorType.HEARTRATE, "SPREE"),
    ANGI(null, "ANGi");

    private static final BikeModel[] all = values();

    private final SensorType sensorType;
    private final String deviceName;

    BikeModel(SensorType sensorType, String deviceName) {
        this.sensorType = sensorType;
        this.deviceName = deviceName;
    }

    /**
     * The product whose name the device name begins with, ignoring case; the longest such name
     * wins, so "TICKR X 1234" is WAHOO_TICKR_X and not WAHOO_TICKR. Null when none matches.
     */
    public static BikeModel fromDeviceName(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.toUpperCase(Locale.US);
        BikeModel ret = null;
        for (BikeModel model : all) {
            if (model.deviceName != null && upper.startsWith(model.deviceName.toUpperCase(Locale.US))
                    && (ret == null || model.deviceName.length() > ret.deviceName.length())) {
                ret = model;
            }
        }
        return ret;
    }

    public static BikeModel fromName(String name) {
        return fromDeviceName(name);
    }

    /**
     * The default product of a sensor type: the first type declared with it. Null for null or a
     * sensor type no product has.
     */
    public static BikeModel fromSensorType(SensorType sensorType) {
        for (BikeModel model : all) {
            if (sensorType != null && model.sensorType == sensorType) {
                return model;
            }
        }
        return null;
    }

    /**
     * The product of a code from getCode, null for a code out of range.
     */
    public static BikeModel fromValue(int code) {
        return code >= 0 && code < all.length ? all[code] : null;
    }

    public int getCode() {
        return ordinal();
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    /**
     * A device in firmware update mode is no sensor the SDK can use.
     */
    public boolean isSupported() {
        return sensorType != SensorType.DFU;
    }

    public boolean supportsBatteryReport() {
        return ConnectionCapabilities.capabilitiesFor(this).contains(MessageType.Battery);
    }

    /**
     * Whether the device has a display control point (the models with the Rflkt capability),
     * which a firmware update holds along with the update's own.
     */
    public boolean supportsExtendedFeatures() {
        return ConnectionCapabilities.capabilitiesFor(this).contains(MessageType.Rflkt);
    }

    /**
     * The trainers: KICKR, SNAP and CORE, and with includeBike the KICKR BIKE.
     */
    public boolean isKickr(boolean includeBike) {
        return this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP || this == WAHOO_KICKR_CORE
                || (includeBike && this == WAHOO_KICKR_BIKE);
    }

    public boolean isKickrFamily(boolean includeBike) {
        return isKickr(includeBike);
    }
}
