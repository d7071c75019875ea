/*
 * Shared vocabulary for sensor messages. The nested Timestamped interface gives the listener and
 * reading types in this package a getTimeMs accessor, and MessageType enumerates the kinds of
 * message a sensor may report. GradeControl and SpeedControl extend this type, so their nested
 * readings can name Timestamped without qualifying it.
 */
package app.capability;

public interface SensorMessages {

    /**
     * Base for anything that carries a time in milliseconds. The marker listener interfaces extend
     * it unchanged, while GradeState and SpeedReading add their own values on top of it.
     */
    interface Timestamped {
        public long getTimeMs();
    }

    /**
     * Plain constants with no codes attached, so ordinal() and values() follow declaration order.
     * Inserting a constant in the middle of the list shifts the ordinal of every later constant.
     */
    enum MessageType {
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        BatteryPercent,
        Rflkt,
        FirmwareDebug,
        CalibrationStatus,
        ManualZeroCalibration,
        CrankLength,
        BikeTorque,
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePedalSmoothness,
        BikeTorqueEffectiveness,
        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        KickrAdvanced,
        KickrCfg,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        FEControl,
        GearSelection,
        SaturatedHemoglobin,
        HemoglobinConcentration,
        SpinDownAdvanced,
        BoltFit,
        SessionStateControlPoint,
        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
        KickrSerialCheck,
        TyrePressure,
        BoltFile,
        Headwind,
        PioneerPedalMonitor,
        RawAnt,
        CruxCapability,
        KickrBike,
        BikeRadar,
        WahooSensorDiagnostic,
        Lev,
        BoltAngi
    }
}
