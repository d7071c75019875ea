/*
 * Keeps a sensor's per-type states, names, pedal side, wheel circumference and a global-setting
 * flag. On each call it reads live values such as signal, battery and model from the BLE device
 * looked up by antId. A new instance starts with every type Gone. updateSensorStates then switches
 * types on as the device reports the matching services. The states decide which types are listed
 * in text and whether the sensor counts as active or disconnected. The nested enums map integer
 * codes to constants through lookup tables built once in static blocks.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

final class SensorInfo {
    /**
     * Key for BleManager.findDevice; it starts empty and also forms part of the display name and
     * toString.
     */
    private String antId;
    private String address;
    private String sensorName;
    private SensorStatus heartRateState;
    private SensorStatus speedState;
    private SensorStatus cadenceState;
    private SensorStatus powerState;
    /**
     * When true, speed availability also depends on the selected user activity.
     */
    private boolean useGlobalSetting;

    void setAddress(String value) {
        address = value;
    }

    void setHeartRateState(SensorStatus value) {
        heartRateState = value;
    }

    void setAntId(String value) {
        antId = value;
    }

    void setSensorName(String value) {
        sensorName = value;
    }

    /**
     * The signal in percent; null when the device is not currently found.
     */
    Double getHeartRate() {
        // The device is looked up again on each call. Its RSSI is truncated to int before
        // AppUtils.formatSignal converts it.
        BleDevice device = getSensorData();
        Double rssi = device != null ? device.getRssi() : null;
        return rssi != null ? (double) AppUtils.formatSignal(rssi.intValue()) : null;
    }

    // Marks newly discovered sensor types as on; returns whether anything changed.
    boolean updateSensorStates() {
        boolean changed = false;
        BleDevice device = getSensorData();
        if (device != null) {
            // Each type is promoted only from Gone, so types already On, Off or Hide are left
            // alone.
            if (heartRateState == SensorStatus.Gone && device.hasIndicatingService()) {
                heartRateState = SensorStatus.On;
                changed = true;
            }
            if (speedState == SensorStatus.Gone && device.hasNotifyingService()) {
                speedState = SensorStatus.On;
                changed = true;
            }
            if (cadenceState == SensorStatus.Gone && device.hasReadableService()) {
                String name = device.getName();
                // Cadence on a device whose name contains "TICKR" is set to Hide instead of On.
                if (name != null && name.contains("TICKR")) {
                    cadenceState = SensorStatus.Hide;
                } else {
                    cadenceState = SensorStatus.On;
                }
                changed = true;
            }
            if (powerState == SensorStatus.Gone && device.hasWritableService()) {
                powerState = SensorStatus.On;
                changed = true;
            }
        }
        // For example, an all-Gone sensor whose device has notifying and readable services and is
        // named "TICKR X" ends with speed On and cadence Hide, and true is returned.
        return changed;
    }

    /**
     * Null when the device is not found or has no integer value; otherwise returns that value's
     * value field.
     */
    Integer getBatteryLevel() {
        BleDevice device = getSensorData();
        if (device != null) {
            BoxedInteger value = device.getIntegerValue();
            if (value != null) {
                return value.value;
            }
        }
        return null;
    }

    SensorStatus getCadenceState() {
        return cadenceState;
    }

    PedalSide getPedalSide() {
        return pedalSide;
    }

    SensorStatus getPowerState() {
        return powerState;
    }

    double getWheelCircumference() {
        return wheelCircumference;
    }

    SensorStatus getSpeedState() {
        return speedState;
    }

    /**
     * A speed type set On still gives false when it is set indoors only and the selected activity
     * is not indoors.
     */
    boolean isSpeedAvailable() {
        if (speedState != SensorStatus.On) {
            return false;
        }
        if (useGlobalSetting) {
            return UserActivity.getSelected().isSpeedEnabled();
        }
        return true;
    }

    boolean isUsingGlobalSetting() {
        return useGlobalSetting;
    }

    BleDevice getSensorData() {
        return BleManager.findDevice(antId);
    }

    String getAddress() {
        return address;
    }

    String getSensorTypesText() {
        SeparatedBuilder builder = SeparatedBuilder.createWithSeparator(", ");
        // Only On and Off types are listed; Gone, Hide and None are skipped, so a new sensor lists
        // no types.
        if (heartRateState == SensorStatus.On || heartRateState == SensorStatus.Off) {
            builder.append(AppUtils.getString("SensorsHeartRateType"));
        }
        if (speedState == SensorStatus.On || speedState == SensorStatus.Off) {
            builder.append(AppUtils.getString("SensorsBikeSpeedType"));
        }
        if (cadenceState == SensorStatus.On || cadenceState == SensorStatus.Off) {
            builder.append(AppUtils.getString("SensorsBikeCadenceType"));
        }
        if (powerState == SensorStatus.On || powerState == SensorStatus.Off) {
            builder.append(AppUtils.getString("SensorsBikePowerType"));
        }
        return builder.build();
    }

    void resetSensor() {
        BleDevice device = getSensorData();
        if (device != null) {
            device.disconnect();
        }
    }

    boolean isActive() {
        // Speed counts only through isSpeedAvailable, so the global-setting rule applies to speed
        // but not to the other types.
        if (heartRateState == SensorStatus.On
                || isSpeedAvailable()
                || cadenceState == SensorStatus.On
                || powerState == SensorStatus.On) {
            return true;
        }
        return false;
    }

    String getModelName() {
        BleDevice device = getSensorData();
        if (device != null) {
            LabelledStrings strings = device.getDeviceInfo();
            if (strings != null) {
                return strings.third;
            }
        }
        return null;
    }

    boolean isDisconnected() {
        // True only when all four types are Gone; any type set Hide, Off or On makes it false.
        return heartRateState == SensorStatus.Gone
                && speedState == SensorStatus.Gone
                && cadenceState == SensorStatus.Gone
                && powerState == SensorStatus.Gone;
    }

    SensorStatus getHeartRateState() {
        return heartRateState;
    }

    String getAntId() {
        return antId;
    }

    String getDisplayName() {
        // For example, antId "1234" with name "Bike" gives "1234 (Bike)"; a blank name gives just
        // the antId.
        return AppUtils.isNotBlank(sensorName)
                ? AppUtils.format("%s (%s)", antId, sensorName)
                : antId;
    }

    boolean supportsCalibration() {
        BleDevice device = getSensorData();
        return device != null && device.isConnecting();
    }

    String getLabel() {
        // A blank name falls back to the list of On or Off types.
        return AppUtils.isNotBlank(sensorName) ? sensorName : getSensorTypesText();
    }

    @Override
    public String toString() {
        // Joins name, antId and type text with ", ", skipping a blank name or antId.
        SeparatedBuilder builder = SeparatedBuilder.createWithSeparator(", ");
        if (AppUtils.isNotBlank(sensorName)) {
            builder.append(sensorName);
        }
        if (AppUtils.isNotBlank(antId)) {
            builder.append(antId);
        }
        builder.append(getSensorTypesText());
        return builder.build();
    }

    void setCadenceState(SensorStatus value) {
        cadenceState = value;
    }

    void setPedalSide(PedalSide value) {
        pedalSide = value;
    }

    void setPowerState(SensorStatus value) {
        powerState = value;
    }

    void setWheelCircumference(double value) {
        wheelCircumference = value;
    }

    void setSpeedState(SensorStatus value) {
        speedState = value;
    }

    void setUsingGlobalSetting(boolean value) {
        useGlobalSetting = value;
    }

    private PedalSide pedalSide;
    private double wheelCircumference;


    enum SensorStatus {
        None(0),
        Gone(1),
        Hide(2),
        Off(3),
        On(4);

        /**
         * The null check keeps the first constant for a duplicate code. fromCode gives null for an
         * unknown code, for example fromCode(7).
         */
        private static final SparseArray<SensorStatus> BY_CODE = new SparseArray<>();

        static {
            for (SensorStatus type : EnumSet.allOf(SensorStatus.class)) {
                if (BY_CODE.get(type.getCode()) == null) {
                    BY_CODE.put(type.getCode(), type);
                }
            }
        }

        static SensorStatus fromCode(int code) {
            return BY_CODE.get(code);
        }

        int getCode() {
            return code;
        }

        SensorStatus(int code) {
            this.code = code;
        }

        private final int code;
    }

    enum PedalSide {
        Total(0),
        Left(1),
        Right(2),
        Invalid(-1);

        /**
         * Built the same way as SensorStatus; fromCode(-1) gives Invalid and an unknown code gives
         * null.
         */
        private static final SparseArray<PedalSide> BY_CODE = new SparseArray<>();

        static {
            for (PedalSide type : EnumSet.allOf(PedalSide.class)) {
                if (BY_CODE.get(type.getCode()) == null) {
                    BY_CODE.put(type.getCode(), type);
                }
            }
        }

        static PedalSide fromCode(int code) {
            return BY_CODE.get(code);
        }

        int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Invalid, and any unmatched value, shows the "none" text.
            switch (this) {
                case Left:
                    return AppUtils.getString("Left");
                case Right:
                    return AppUtils.getString("Right");
                case Total:
                    return AppUtils.getString("StatsItemOdometerAllWithinGroup");
                case Invalid:
                default:
                    return AppUtils.getString("StatsItemNone");
            }
        }

        PedalSide(int code) {
            this.code = code;
        }

        private final int code;
    }

    enum PedalMode {
        Normal(0),
        Double(1),
        Left(2),
        Right(3),
        Half(4),
        Invalid(-1);

        /**
         * Same code lookup as the other enums; unknown codes give null.
         */
        private static final SparseArray<PedalMode> BY_CODE = new SparseArray<>();

        static {
            for (PedalMode type : EnumSet.allOf(PedalMode.class)) {
                if (BY_CODE.get(type.getCode()) == null) {
                    BY_CODE.put(type.getCode(), type);
                }
            }
        }

        static PedalMode fromCode(int code) {
            return BY_CODE.get(code);
        }

        int getCode() {
            return code;
        }

        PedalMode(int code) {
            this.code = code;
        }

        private final int code;
    }

    /**
     * Defaults: empty antId, every type Gone, pedal side Total, circumference 1.0 and the global
     * setting off; address and sensorName stay null.
     */
    SensorInfo() {
        antId = "";
        heartRateState = SensorStatus.Gone;
        speedState = SensorStatus.Gone;
        cadenceState = SensorStatus.Gone;
        powerState = SensorStatus.Gone;
        useGlobalSetting = false;
        pedalSide = PedalSide.Total;
        wheelCircumference = 1.0d;
    }
}
