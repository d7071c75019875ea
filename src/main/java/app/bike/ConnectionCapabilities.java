/*
 * Maps each bike model to the message types it supports by default and caches the result per
 * model. capabilitiesFor builds a HashSet from the switch in defaultCapabilities. It then removes
 * activity control, activity download and run calibration when their SDK feature flags are off,
 * and stores that set so later calls get the same object. The cache is shared static state guarded
 * by the class lock, and flags are read only on a model's first lookup, so later flag changes are
 * not reflected.
 */
package app.bike;

import app.capability.SensorMessages.MessageType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.collections.FeatureFlags;
import app.log.LogHelper;

public abstract class ConnectionCapabilities {
    /**
     * Keyed by BikeModel; the values are the already-filtered sets handed to callers.
     */
    private static final Map cache = new HashMap<>();

    /**
     * A null model is not accepted: the cache lookup misses and the switch in defaultCapabilities
     * then throws a NullPointerException.
     */
    public static synchronized Collection capabilitiesFor(BikeModel deviceType) {
        Collection set = (Collection) cache.get(deviceType);
        if (set == null) {
            // The array is copied into a HashSet because the list from Arrays.asList is fixed-size
            // and remove on it would throw UnsupportedOperationException.
            set = new HashSet(Arrays.asList(defaultCapabilities(deviceType)));
            // Removing a type the model never had is a no-op. Example: a 14-entry default list
            // holding ActivityControl, ActivityDownload and RunCalibration, with flags 1 and 2 off
            // and flag 3 on, leaves a cached set of 12 entries.
            if (!FeatureFlags.isSdkFeatureEnabled(1)) {
                set.remove(MessageType.ActivityControl);
            }
            if (!FeatureFlags.isSdkFeatureEnabled(2)) {
                set.remove(MessageType.ActivityDownload);
            }
            if (!FeatureFlags.isSdkFeatureEnabled(3)) {
                set.remove(MessageType.RunCalibration);
            }
            // The set is stored even when empty, so models with no default capabilities are not
            // rebuilt on each call.
            cache.put(deviceType, set);
        }
        return set;
    }

    /**
     * Returns a fresh array on every call, and models grouped under one return share the same
     * contents. A model with no case falls through to the assertion after the switch and gets an
     * empty array.
     */
    private static MessageType[] defaultCapabilities(BikeModel deviceType) {
        switch (deviceType) {
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
            case INTERNAL_PPG:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_RIVAL:
            case ANCS:
            case SPREE_FITNESS_MONITOR:
            case CYCLEOPS_POWERCAL:
            case CYCLEOPS_POWERTAP:
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
            case WAHOO_BALANCE:
            case GENERIC_BIKE_SPEED:
            case GENERIC_BIKE_CADENCE:
                // Every model in this group gets an empty array, so capabilitiesFor caches an
                // empty set for each of them.
                return new MessageType[0];
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
                // These two also start empty here; the barometer's pressure capability is declared
                // in BarometerConnectionParams, not in this table.
                return new MessageType[0];
            case GENERIC_HEARTRATE:
            case SLEEP_RATE_HR:
            case SCOSCHE_HRM:
            case POLAR_RUN:
                // These models support heart rate only.
                return new MessageType[]{MessageType.Heartrate};
            case GENERIC_FITNESS_EQUIPMENT:
                // This is the only list that has the FE message types and FEUserDataControlPoint;
                // it also carries heart rate.
                return new MessageType[]{MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.Connection, MessageType.FESensorInput, MessageType.DeviceInfo, MessageType.FEType, MessageType.FEState, MessageType.FEStateName, MessageType.FEProgramName, MessageType.FEMeasurement, MessageType.Heartrate, MessageType.FEUserDataControlPoint};
            case WAHOO_TICKR:
            case WAHOO_TICKR_FIT:
                return new MessageType[]{MessageType.Heartrate, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case GENERIC_FOOTPOD:
                // Running metrics only; RunSteps appears in no other list, and since
                // RunCalibration is absent, no feature flag changes this set.
                return new MessageType[]{MessageType.RunDistance, MessageType.RunSpeed, MessageType.RunStepRate, MessageType.RunSteps, MessageType.RunStride};
            case WAHOO_TICKR_RUN:
                // This list includes RunCalibration, so it loses one entry when flag 3 is off. It
                // has no activity types, so flags 1 and 2 leave it unchanged.
                return new MessageType[]{MessageType.Heartrate, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.RunCalibration, MessageType.RunDistance, MessageType.RunMotion, MessageType.RunSmoothness, MessageType.RunSpeed, MessageType.RunStepRate, MessageType.RunStride, MessageType.DeviceTap, MessageType.Connection, MessageType.Battery, MessageType.FirmwareDebug, MessageType.DeviceInfo};
            case WAHOO_TICKR_X:
                // This is the only list with ActivityDownload and ActivityControl, so flags 1 and
                // 2 change no other model's set; flag 3 can also remove RunCalibration here.
                return new MessageType[]{MessageType.Heartrate, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.RunCalibration, MessageType.RunDistance, MessageType.RunMotion, MessageType.RunSmoothness, MessageType.RunSpeed, MessageType.RunStepRate, MessageType.RunStride, MessageType.CrankRevs, MessageType.ActivityDownload, MessageType.ActivityControl, MessageType.DeviceTap};
            case POLAR_LOOK_KEO:
                return new MessageType[]{MessageType.BikePower, MessageType.CrankRevs};
            case TACX_SATORI:
                return new MessageType[]{MessageType.Battery, MessageType.BikePedalPowerBalance, MessageType.BikePedalPowerContribution, MessageType.BikePower, MessageType.BikeTorque, MessageType.Connection, MessageType.CrankRevs, MessageType.DeviceInfo, MessageType.WheelRevs};
            case STAGES_POWER:
                return new MessageType[]{MessageType.CrankRevs, MessageType.BikePower, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case FITIF_PM:
            case GENERIC_BIKE_POWER:
                return new MessageType[]{MessageType.BikePower};
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
                return new MessageType[]{MessageType.BikePower, MessageType.CrankRevs};
            case POWERTAP_P1S:
                // Same types as the two models above, plus CrankLength.
                return new MessageType[]{MessageType.BikePower, MessageType.CrankRevs, MessageType.CrankLength};
            case KINETIC_IN_RIDE:
                // SpinDown appears here and in the four trainer lists further down.
                return new MessageType[]{MessageType.CrankRevs, MessageType.WheelRevs, MessageType.BikePower, MessageType.BikeTorque, MessageType.SpinDown};
            case _2INPOWER:
                // ManualZeroCalibration appears here and in three other power-meter lists; it is
                // separate from RunCalibration and unaffected by any feature flag.
                return new MessageType[]{MessageType.CrankLength, MessageType.BikePower, MessageType.BikePedalPowerBalance, MessageType.BikePedalPowerContribution, MessageType.BikeDeadSpotAngles, MessageType.BikeExtremeMagnitudes, MessageType.CrankRevs, MessageType.ManualZeroCalibration};
            case POWER2MAX_NG:
                return new MessageType[]{MessageType.BikePower, MessageType.BikePedalPowerBalance, MessageType.BikePedalSmoothness, MessageType.BikeTorqueEffectiveness, MessageType.CrankRevs, MessageType.ManualZeroCalibration};
            case GENERIC_BIKE_SPEED_CADENCE:
                return new MessageType[]{MessageType.WheelRevs, MessageType.CrankRevs};
            case TIMEX_M054:
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                return new MessageType[]{MessageType.Rflkt, MessageType.ConfirmConnection};
            case GENERIC_BIKE_RADAR:
                return new MessageType[]{MessageType.BikeRadar};
            case GENERIC_LEV:
                return new MessageType[]{MessageType.Lev};
            case WAHOO_HEADWIND:
                return new MessageType[]{MessageType.DeviceInfo, MessageType.FirmwareVersion, MessageType.FirmwareUpgrade, MessageType.Headwind};
            case WAHOO_RPM_SPEED:
                return new MessageType[]{MessageType.WheelRevs, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case WAHOO_POWER_PEDALS:
                return new MessageType[]{MessageType.DeviceInfo, MessageType.FirmwareVersion, MessageType.FirmwareUpgrade, MessageType.BikePower};
            case WAHOO_KICKR:
                // The next list equals this one plus SpinDownAdvanced, the one after drops
                // BikePower, and the fourth adds KickrBike but drops KickrCfg.
                return new MessageType[]{MessageType.WheelRevs, MessageType.BikePower, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.Kickr, MessageType.SpinDown, MessageType.DeviceInfo, MessageType.BikeTorque, MessageType.Connection, MessageType.Battery, MessageType.FirmwareDebug, MessageType.CalibrationStatus, MessageType.KickrCfg};
            case WAHOO_KICKR_SNAP:
                return new MessageType[]{MessageType.WheelRevs, MessageType.BikePower, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.Kickr, MessageType.SpinDown, MessageType.SpinDownAdvanced, MessageType.DeviceInfo, MessageType.BikeTorque, MessageType.Connection, MessageType.Battery, MessageType.FirmwareDebug, MessageType.CalibrationStatus, MessageType.KickrCfg};
            case WAHOO_KICKR_CORE:
                return new MessageType[]{MessageType.WheelRevs, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.Kickr, MessageType.SpinDown, MessageType.DeviceInfo, MessageType.BikeTorque, MessageType.Connection, MessageType.Battery, MessageType.FirmwareDebug, MessageType.CalibrationStatus, MessageType.KickrCfg};
            case WAHOO_KICKR_BIKE:
                return new MessageType[]{MessageType.KickrBike, MessageType.WheelRevs, MessageType.BikePower, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.Kickr, MessageType.SpinDown, MessageType.DeviceInfo, MessageType.BikeTorque, MessageType.Connection, MessageType.Battery, MessageType.FirmwareDebug, MessageType.CalibrationStatus};
            case WAHOO_KICKR_CLIMB:
                return new MessageType[]{MessageType.DeviceInfo, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case WAHOO_RPM:
                return new MessageType[]{MessageType.CrankRevs, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case WAHOO_RFLKT:
                return new MessageType[]{MessageType.Rflkt, MessageType.ConfirmConnection, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion};
            case WAHOO_RFLKT_PLUS:
                // identical to Rflkt but with extra sensors
                return new MessageType[]{MessageType.Rflkt, MessageType.ConfirmConnection, MessageType.FirmwareUpgrade, MessageType.FirmwareVersion, MessageType.PressureCapability, MessageType.TemperatureCapability};
            case MIO_GLOBAL_ALPHA:
                // Several single models below also return empty arrays, giving the same cached
                // empty set as the grouped cases above.
                return new MessageType[0];
            case BEETS_BLU:
                return new MessageType[]{MessageType.Heartrate};
            case PEAR_HRM:
                return new MessageType[0];
            case CATEYE_HR:
                return new MessageType[]{MessageType.Heartrate};
            case CATEYE_CSC:
                return new MessageType[0];
            case MI_COACH_HRM:
                return new MessageType[]{MessageType.Heartrate};
            case POWER_BEAM_PRO_BT:
                return new MessageType[0];
            case SCOSCHE_SPEED_CADENCE:
                return new MessageType[]{MessageType.CrankRevs, MessageType.WheelRevs};
            case SMART_EASE_HR:
                return new MessageType[]{MessageType.Heartrate};
            case CASIO_STB1000:
                return new MessageType[0];
            case ANGI:
                return new MessageType[0];
            case WAHOO_BLUESC:
                return new MessageType[]{MessageType.CrankRevs, MessageType.WheelRevs};
            case WAHOO_BLUEHR:
                return new MessageType[]{MessageType.Heartrate, MessageType.FirmwareVersion};
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_ROAM:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
                // These four models share the single BoltAngi type.
                return new MessageType[]{MessageType.BoltAngi};
            case VIIIIVA_4IIII_HRM:
                return new MessageType[]{MessageType.Heartrate};
            case VIIIIVA_4IIII_PRECISION_PM:
                return new MessageType[]{MessageType.BikePower, MessageType.BikeTorque, MessageType.ManualZeroCalibration, MessageType.CrankRevs};
            case ASSIOMA_PM_UNO:
            case ASSIOMA_PM_LEFT:
            case ASSIOMA_PM_RIGHT:
                return new MessageType[]{MessageType.BikePower};
            case GARMIN_VECTOR_3:
                return new MessageType[]{MessageType.BikePower, MessageType.ManualZeroCalibration, MessageType.Battery};
            case SHIMANO_DI2:
            case GENERIC_GEAR_SELECTION:
                // GearSelection is the only default type for both of these models.
                return new MessageType[]{MessageType.GearSelection};
            case GENERIC_MUSCLE_OXYGEN:
                return new MessageType[]{MessageType.HemoglobinConcentration, MessageType.SaturatedHemoglobin};
            case GENERIC_TYRE_PRESSURE:
                return new MessageType[]{MessageType.TyrePressure};
            case PIONEER_PM:
                return new MessageType[]{MessageType.BikePower, MessageType.PioneerPedalMonitor};
            case ELITE_DIRETO:
                return new MessageType[]{MessageType.WheelRevs, MessageType.CrankRevs};
            case TACX_NEO:
                // Same two types as the model above.
                return new MessageType[]{MessageType.WheelRevs, MessageType.CrankRevs};
        }

        // Reached only for a model with no case above; if assertFailed returns, the model gets an
        // empty array, which capabilitiesFor then caches.
        LogHelper.assertFailed(deviceType);
        return new MessageType[0];
    }
}
