/*
 * Enumerates the ANT-family sensor kinds the app can pair with and maps each one to what the rest
 * of the app needs: vendor network, on-air device type id, capability set, persisted name, bike
 * model, sensor class and short label. Discovery runs the other way: fromDeviceType and its
 * per-network helpers turn a network plus a raw device type into a constant, logging and returning
 * null for anything unrecognised. Each mapping is a switch over this. A constant added without a
 * case in some switch hits that switch's default, which asserts through LogHelper and returns a
 * fallback value.
 */
package app.bike;

import ant.service.NetworkType;
import app.capability.SensorMessages;
import app.link.SensorType;
import app.link.Transport;
import app.log.LogHelper;

import java.util.EnumSet;
import java.util.Set;

public enum AntSensorType
{
    ANTPLUS_BIKE_CADENCE,
    ANTPLUS_BIKE_POWER,
    ANTPLUS_BIKE_SPEED,
    ANTPLUS_COMBINED_BIKE_SPEED_CADENCE,
    ANTPLUS_HEART_RATE,
    ANTPLUS_STRIDE,
    ANTPLUS_FITNESS_EQUIPMENT,
    ANTPLUS_MUSCLE_OXYGEN,
    ANTPLUS_SHIFTING,
    ANTPLUS_TYRE_PRESSURE,
    SHIMANO_DI2,
    ANT_PIONEER_PM_L,
    ANT_PIONEER_PM_R,
    ANTPLUS_BIKE_RADAR,
    ANTPLUS_LEV,
    ;

    /**
     * Cached result of values(), in declaration order. fromSerializedName walks it, so the array
     * is not rebuilt on every lookup.
     */
    public static final AntSensorType [] ALL_TYPES = AntSensorType.values();

    // ---- discovery ----

    public static AntSensorType fromDeviceType(NetworkType type, final int antDeviceType)
    {
        // Chooses the decoder by network, because each network has its own numbering here; for
        // example, 0x01 names the Di2 type only under SHIMANO. A network without a case asserts
        // and yields null.
        switch (type)
        {
            case ANT_PLUS:
                return fromAntPlusType(antDeviceType);
            case PIONEER:
                return fromAntPioneerType(antDeviceType);
            case SHIMANO:
                return fromShimanoType(antDeviceType);
            default:
                LogHelper.assertFailed(type);
                return null;
        }
    }

    public static AntSensorType fromAntPlusType(final int ANT_DEVICE_TYPE)
    {
        // Inverse of getDeviceTypeId for the ANT+ constants: each value here is the one that
        // method returns, so HEART_RATE goes to 0x78 and back to HEART_RATE. Any other number is
        // logged as unexpected and gives null, so callers must handle null.
        switch(ANT_DEVICE_TYPE)
        {
            case 0x78: // ANT_DEVICE_TYPE_HEART_RATE
                return ANTPLUS_HEART_RATE;
            case 0x79: // ANT_DEVICE_TYPE_SPEED_CADENCE
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case 0x7a: // ANT_DEVICE_TYPE_CADENCE
                return ANTPLUS_BIKE_CADENCE;
            case 0x7b: // ANT_DEVICE_TYPE_SPEED
                return ANTPLUS_BIKE_SPEED;
            case 0x7c: // ANT_DEVICE_TYPE_STRIDE_SDM
                return ANTPLUS_STRIDE;
            case 11: // ANT_DEVICE_TYPE_POWER
                return ANTPLUS_BIKE_POWER;
            case 17: // ANT_DEVICE_TYPE_FE
                return ANTPLUS_FITNESS_EQUIPMENT;
            case 31: // ANT_DEVICE_TYPE_MUSCLE_OXYGEN
                return ANTPLUS_MUSCLE_OXYGEN;
            case 34: // ANT_DEVICE_TYPE_SHIFTING
                return ANTPLUS_SHIFTING;
            case 40: // ANT_DEVICE_TYPE_BIKE_RADAR
                return ANTPLUS_BIKE_RADAR;
            case 20: // ANT_DEVICE_TYPE_LEV
                return ANTPLUS_LEV;
            case 48: // ANT_DEVICE_TYPE_TPMS
                return ANTPLUS_TYRE_PRESSURE;
            default:
                LogHelper.warn2("ANTSensorType", "fromANTDeviceTypeAntPlus unexpected", ANT_DEVICE_TYPE);
                return null;
        }
    }

    public static AntSensorType fromAntPioneerType(final int ANT_DEVICE_TYPE)
    {
        switch(ANT_DEVICE_TYPE)
        {
            // 0xff and every other unlisted value both give null; they differ only in the logged
            // message, "unknown" versus "invalid".
            case 0xff: // ANT_DEVICE_TYPE_PIONEER_PM_UNKNOWN:
                LogHelper.warn2("ANTSensorType", "fromANTDeviceTypeAntPioneer unknown", ANT_DEVICE_TYPE);
                return null;

            case 0x40: // ANT_DEVICE_TYPE_PIONEER_PM_R
                return ANT_PIONEER_PM_R;

            case 0x41: // ANT_DEVICE_TYPE_PIONEER_PM_L
                return ANT_PIONEER_PM_L;

            default:
                LogHelper.warn2("ANTSensorType", "fromANTDeviceTypeAntPioneer invalid", ANT_DEVICE_TYPE);
                return null;
        }
    }

    public static AntSensorType fromShimanoType(final int ANT_DEVICE_TYPE)
    {
        // Only 0x01 resolves, to SHIMANO_DI2, matching the 1 that getDeviceTypeId returns. 0xffff
        // and everything else return null after a warning.
        switch(ANT_DEVICE_TYPE)
        {
            case 0x01:
                return SHIMANO_DI2;
            case 0xffff:
                LogHelper.warn2("ANTSensorType", "fromANTDeviceTypeShim unknown", ANT_DEVICE_TYPE);
                return null;
            default:
                LogHelper.warn2("ANTSensorType", "fromANTDeviceTypeShim invalid", ANT_DEVICE_TYPE);
                return null;
        }
    }

    public static AntSensorType fromSerializedName(String typeNameSrlzd)
    {
        // A linear search that compares against getSerializedName, not name(). A null or unmatched
        // argument falls through to null, which AntConnectionParams turns into a JSONException.
        for(AntSensorType antSensorTypeKey : ALL_TYPES)
            if (antSensorTypeKey.getSerializedName().equals(typeNameSrlzd))
                return antSensorTypeKey;
        return null;
    }

    /**
     * The vendor network decides which decoder in fromDeviceType applies and, through
     * getConnectionType, which transport is used.
     */
    public NetworkType getVendor()
    {
        // Every declared constant has a case here, so the default fires only for a constant added
        // without one; it then asserts and assumes ANT+.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
                return NetworkType.ANT_PLUS;

            case SHIMANO_DI2:
                return NetworkType.SHIMANO;

            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return NetworkType.PIONEER;

            default:
                LogHelper.assertFailed(this);
                return NetworkType.ANT_PLUS;
        }
    }

    /**
     * Gives the raw device type that a sensor of this kind reports on its network;
     * AntConnectionParams exposes it as getDeviceTypeId.
     */
    public int getDeviceTypeId()
    {
        // These values match the decoders above one for one; a value changed here alone breaks the
        // round trip through fromDeviceType.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
                return 0x7a;
            case ANTPLUS_BIKE_POWER:
                return 11;
            case ANTPLUS_BIKE_SPEED:
                return 0x7b;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return 0x79;
            case ANTPLUS_HEART_RATE:
                return 0x78;
            case ANTPLUS_STRIDE:
                return 0x7c;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return 17;
            case ANTPLUS_MUSCLE_OXYGEN:
                return 31;
            case ANTPLUS_SHIFTING:
                return 34;
            case ANTPLUS_TYRE_PRESSURE:
                return 48;
            case ANTPLUS_BIKE_RADAR:
                return 40;
            case ANTPLUS_LEV:
                return 20;
            case SHIMANO_DI2:
                return 1;

            case ANT_PIONEER_PM_R:
                return 0x40; // ANT_DEVICE_TYPE_PIONEER_PM_R;

            case ANT_PIONEER_PM_L:
                return 0x41; // ANT_DEVICE_TYPE_PIONEER_PM_L;

            // Zero after the assertion matches no case in any of the three decoders, so it never
            // decodes back to a constant.
            default:
                LogHelper.assertFailed(this);
                return 0;
        }
    }

    // ---- capabilities ----

    public Set getCapabilities()
    {
        // A fresh EnumSet per call, so a caller may change the returned set without affecting
        // others, but supportsCapability rebuilds the set on every query.
        final Set capabilities = EnumSet.noneOf(SensorMessages.MessageType.class);

        // DeviceInfo is added before the switch, so every type has at least this entry, and
        // fitness equipment ends up with DeviceInfo alone. Example: the combined speed/cadence
        // type yields {DeviceInfo, CrankRevs, WheelRevs}.
        capabilities.add(SensorMessages.MessageType.DeviceInfo);
        switch (this)
        {
            case ANTPLUS_BIKE_CADENCE:
                capabilities.add(SensorMessages.MessageType.CrankRevs);
                break;
            case ANTPLUS_BIKE_POWER:
                capabilities.add(SensorMessages.MessageType.BikePower);
                break;
            case ANTPLUS_BIKE_SPEED:
                capabilities.add(SensorMessages.MessageType.WheelRevs);
                break;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                capabilities.add(SensorMessages.MessageType.CrankRevs);
                capabilities.add(SensorMessages.MessageType.WheelRevs);
                break;
            case ANTPLUS_HEART_RATE:
                capabilities.add(SensorMessages.MessageType.Heartrate);
                break;
            case ANTPLUS_STRIDE:
                capabilities.add(SensorMessages.MessageType.RunSteps);
                break;
            case ANTPLUS_FITNESS_EQUIPMENT:
                break;
            // Muscle oxygen adds three types, including a control point for the session state.
            case ANTPLUS_MUSCLE_OXYGEN:
                capabilities.add(SensorMessages.MessageType.SaturatedHemoglobin);
                capabilities.add(SensorMessages.MessageType.HemoglobinConcentration);
                capabilities.add(SensorMessages.MessageType.SessionStateControlPoint);
                break;
            case ANTPLUS_SHIFTING:
                capabilities.add(SensorMessages.MessageType.Battery);
                capabilities.add(SensorMessages.MessageType.GearSelection);
                break;
            case ANTPLUS_TYRE_PRESSURE:
                capabilities.add(SensorMessages.MessageType.TyrePressure);
                break;
            case ANTPLUS_BIKE_RADAR:
                capabilities.add(SensorMessages.MessageType.BikeRadar);
                break;
            case ANTPLUS_LEV:
                capabilities.add(SensorMessages.MessageType.Lev);
                break;
            // Di2 gets the same set as the ANT+ shifting profile, and both Pioneer sides share
            // PioneerPedalMonitor.
            case SHIMANO_DI2:
                capabilities.add(SensorMessages.MessageType.Battery);
                capabilities.add(SensorMessages.MessageType.GearSelection);
                break;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                capabilities.add(SensorMessages.MessageType.PioneerPedalMonitor);
                break;

            default:
                break;
        }
        return capabilities;
    }

    // ---- serialisation ----

    public String getSerializedName()
    {
        // AntConnectionParams stores these strings in JSON and fromSerializedName matches them, so
        // changing one makes saved entries holding the old text unreadable. Several differ from
        // the constant's own name; for example, ANTPLUS_STRIDE is stored as
        // ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
                return "ANTPLUS_BIKE_CADENCE_SENSOR";
            case ANTPLUS_BIKE_POWER:
                return "ANTPLUS_BIKE_POWER_SENSOR";
            case ANTPLUS_BIKE_SPEED:
                return "ANTPLUS_BIKE_SPEED_SENSOR";
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";
            case ANTPLUS_HEART_RATE:
                return "ANTPLUS_HEART_RATE_SENSOR";
            case ANTPLUS_STRIDE:
                return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";
            case ANTPLUS_FITNESS_EQUIPMENT:
                return "ANTPLUS_FITNESS_EQUIPMENT";
            case ANTPLUS_MUSCLE_OXYGEN:
                return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";
            case ANTPLUS_SHIFTING:
                return "ANTPLUS_SHIFTING_SENSOR";
            case ANTPLUS_TYRE_PRESSURE:
                return "ANTPLUS_TYRE_PRESSURE";
            case ANTPLUS_BIKE_RADAR:
                return "ANTPLUS_BIKE_RADAR";
            case ANTPLUS_LEV:
                return "ANTPLUS_LEV";
            case SHIMANO_DI2:
                return "SHIMANO_DI2_SENSOR";
            case ANT_PIONEER_PM_L:
                return "ANT_PIONEER_PM_L";
            case ANT_PIONEER_PM_R:
                return "ANT_PIONEER_PM_R";

            default:
                LogHelper.assertFailed(this);
                return "";
        }
    }

    public Transport getConnectionType()
    {
        // The transport follows the vendor, so both Pioneer sides share one transport, and Di2
        // takes whatever NetworkType.SHIMANO maps to.
        return getVendor().toDeviceType();
    }

    public BikeModel getDeviceType()
    {
        // Supplies the model for AntConnectionParams.getDevice. Constants can share a model: both
        // Pioneer sides map to PIONEER_PM.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
                return BikeModel.GENERIC_BIKE_CADENCE;
            case ANTPLUS_BIKE_POWER:
                return BikeModel.GENERIC_BIKE_POWER;
            case ANTPLUS_BIKE_SPEED:
                return BikeModel.GENERIC_BIKE_SPEED;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return BikeModel.GENERIC_BIKE_SPEED_CADENCE;
            case ANTPLUS_HEART_RATE:
                return BikeModel.GENERIC_HEARTRATE;
            case ANTPLUS_STRIDE:
                return BikeModel.GENERIC_FOOTPOD;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return BikeModel.GENERIC_FITNESS_EQUIPMENT;
            case ANTPLUS_MUSCLE_OXYGEN:
                return BikeModel.GENERIC_MUSCLE_OXYGEN;
            case ANTPLUS_SHIFTING:
                return BikeModel.GENERIC_GEAR_SELECTION;
            case ANTPLUS_TYRE_PRESSURE:
                return BikeModel.GENERIC_TYRE_PRESSURE;
            case ANTPLUS_BIKE_RADAR:
                return BikeModel.GENERIC_BIKE_RADAR;
            case ANTPLUS_LEV:
                return BikeModel.GENERIC_LEV;
            case SHIMANO_DI2:
                return BikeModel.SHIMANO_DI2;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return BikeModel.PIONEER_PM;
            default:
                LogHelper.assertFailed(this);
                // An unlisted constant asserts and is then treated as a heart rate model;
                // getSensorClass below uses the same fallback.
                return BikeModel.GENERIC_HEARTRATE;
        }
    }

    public SensorType getSensorClass()
    {
        // Sensor class groups by what is measured rather than by network. Di2 and ANT+ shifting
        // are both GEAR_SELECTION, and the Pioneer meters are BIKE_POWER, like ANT+ power.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
                return SensorType.BIKE_CADENCE;
            case ANTPLUS_BIKE_POWER:
                return SensorType.BIKE_POWER;
            case ANTPLUS_BIKE_SPEED:
                return SensorType.BIKE_SPEED;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return SensorType.BIKE_SPEED_CADENCE;
            case ANTPLUS_HEART_RATE:
                return SensorType.HEARTRATE;
            case ANTPLUS_STRIDE:
                return SensorType.FOOTPOD;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return SensorType.FITNESS_EQUIP;
            case ANTPLUS_MUSCLE_OXYGEN:
                return SensorType.MUSCLE_OXYGEN;
            case ANTPLUS_SHIFTING:
                return SensorType.GEAR_SELECTION;
            case ANTPLUS_TYRE_PRESSURE:
                return SensorType.TYRE_PRESSURE;
            case ANTPLUS_BIKE_RADAR:
                return SensorType.BIKE_RADAR;
            case ANTPLUS_LEV:
                return SensorType.LEV;
            case SHIMANO_DI2:
                return SensorType.GEAR_SELECTION;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return SensorType.BIKE_POWER;
            default:
                LogHelper.assertFailed(this);
                return SensorType.HEARTRATE;
        }
    }

    // ---- accessors ----

    public String getShortName()
    {
        // Short names feed the AntConnectionParams keys (for example "PIONEER-L:7"), its toString,
        // and the config file name that isActive checks. Changing one therefore changes a sensor's
        // key and the file it looks for.
        switch(this)
        {
            case ANTPLUS_BIKE_CADENCE:
                return "CAD";
            case ANTPLUS_BIKE_POWER:
                return "PM";
            case ANTPLUS_BIKE_SPEED:
                return "SPD";
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "SPD_CAD";
            case ANTPLUS_HEART_RATE:
                return "HRM";
            case ANTPLUS_STRIDE:
                return "FOOT";
            case ANTPLUS_FITNESS_EQUIPMENT:
                return "FE";
            case ANTPLUS_MUSCLE_OXYGEN:
                return "MOXY";
            case ANTPLUS_SHIFTING:
                return "SHIFT";
            case ANTPLUS_TYRE_PRESSURE:
                return "TYRE";
            case ANTPLUS_BIKE_RADAR:
                return "RADAR";
            case ANTPLUS_LEV:
                return "LEV";
            case SHIMANO_DI2:
                return "DI2";
            case ANT_PIONEER_PM_L:
                return "PIONEER-L";
            case ANT_PIONEER_PM_R:
                return "PIONEER-R";

            default:
                LogHelper.assertFailed(this);
                // ERR follows only a failed assertion for a constant with no case.
                return "ERR";
        }
    }

    public boolean supportsCapability(SensorMessages.MessageType messageType)
    {
        // Builds the full capability set and tests membership. ANT_PIONEER_PM_R, for example,
        // answers true only for DeviceInfo and PioneerPedalMonitor.
        return getCapabilities().contains(messageType);
    }
}
