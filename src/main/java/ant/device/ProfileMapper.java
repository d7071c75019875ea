/*
 * Static translation tables from ANT plugin values to the app's own numeric codes. toSensorCode
 * dispatches on the device's network type to a per-vendor table. For ANT+ pedal and shifter
 * devices it also uses the battery id to pick a pedal-side or shifter-position code.
 * toBatteryLevel collapses the plugin's battery statuses into three SignalQuality levels and
 * returns null for any other status. Unexpected inputs to the code tables are reported through
 * LogHelper.assertFailed and then mapped to 0.
 */
package ant.device;

import app.bike.AntSensorType;
import app.capability.SignalMonitor.SignalQuality;
import app.log.LogHelper;
import app.pedal.PedalSide;
import app.shifter.ShifterPosition;
import ant.service.NetworkType;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

abstract class ProfileMapper {

    /**
     * Shared fallback code, also returned for an unknown pedal side or shifter position.
     */
    private static final int UNKNOWN = 0x00;

    /**
     * Pedal-side codes sit just above the shifter codes 0x01..0x0B, so pedal and shifter codes do
     * not overlap.
     */
    private static final int SDK_RIGHT = 0x0C;
    private static final int SDK_LEFT = 0x0D;

    /**
     * Shifter codes, returned one-for-one for the ShifterPosition constants of the same name.
     */
    private static final int SYSTEM = 0x01;
    private static final int FRONT_DERAILLEUR = 0x02;
    private static final int REAR_DERAILLEUR = 0x03;
    private static final int LEFT_SHIFTER = 0x04;
    private static final int RIGHT_SHIFTER = 0x05;
    private static final int EXTENSION_SHIFTER_ONE = 0x06;
    private static final int LEFT_EXTENSION_SHIFTER_ONE = 0x07;
    private static final int RIGHT_EXTENSION_SHIFTER_ONE = 0x08;
    private static final int EXTENSION_SHIFTER_TWO = 0x09;
    private static final int LEFT_EXTENSION_SHIFTER_TWO = 0x0A;
    private static final int RIGHT_EXTENSION_SHIFTER_TWO = 0x0B;

    static int toSensorCode(AntSensorType device, int batteryId) {
        NetworkType networkType = device.getVendor();
        int deviceNumberId = device.getDeviceTypeId();

        // Only the three network types below are handled; any other logs an assertion failure and
        // yields UNKNOWN.
        switch (networkType) {
            case PIONEER:
                return pioneerCode(deviceNumberId);
            case ANT_PLUS:
                return toAntPlusCode(deviceNumberId, batteryId);
            case SHIMANO:
                return shimanoCode(deviceNumberId);
            default:
                LogHelper.assertFailed(networkType);
                return UNKNOWN;
        }

    }

    static int toPedalCode(PedalSide side) {
        switch (side) {
            case LEFT_PEDAL:
                return SDK_LEFT;
            case RIGHT_PEDAL:
                return SDK_RIGHT;
            case UNKNOWN:
                return UNKNOWN;
            default:
                LogHelper.assertFailed(side);
                return UNKNOWN;
        }
    }

    /**
     * Callers must check for null, which is returned for any status outside the five listed; for
     * example CRITICAL maps to CRITICAL and NEW maps to GOOD.
     */
    static SignalQuality toBatteryLevel(BatteryStatus batteryStatus) {
        switch (batteryStatus) {
            case CRITICAL:
                return SignalQuality.CRITICAL;
            case LOW:
                return SignalQuality.LOW;
            case GOOD:
            case OK:
            case NEW:
                return SignalQuality.GOOD;
            default:
                return null;
        }
    }

    private static int pioneerCode(int deviceNumberId) {
        switch (deviceNumberId) {
            // Device type ids 64 and 65 give 1 and 255 gives 0; any other id logs an assertion
            // failure and also gives 0.
            case 64:
            case 65:
                return 1;
            case 255:
                return 0;
            default:
                LogHelper.assertFailed(deviceNumberId);
                return 0;
        }
    }

    private static int toAntPlusCode(int deviceNumberId, int subtype) {
        switch (deviceNumberId) {
            // Type 11 reads the battery id as a pedal-side code; an id that PedalSide.fromCode
            // maps to LEFT_PEDAL yields SDK_LEFT (0x0D), and an unmapped id gives 0 without any
            // log.
            case 11:
                PedalSide pedalSide = PedalSide.fromCode(subtype);
                if (pedalSide != null) {
                    return toPedalCode(pedalSide);
                } else {
                    return 0;
                }
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 31:
            case 40:
            case 48:
                return 1;
            // Type 20 alone yields 14, outside both the pedal and the shifter code ranges.
            case 20:
                return 14;
            case 17:
                return 0;
            // Type 34 reads the battery id as a shifter position; for example FRONT_DERAILLEUR
            // yields 0x02, and an unmapped id gives 0 without any log.
            case 34:
                ShifterPosition shifterPosition = ShifterPosition.fromCode(subtype);
                if (shifterPosition != null) {
                    return toShifterCode(shifterPosition);
                } else {
                    return 0;
                }

            case 255:
                return 0;
            default:
                LogHelper.assertFailed(deviceNumberId);
                return 0;
        }
    }

    private static int toShifterCode(ShifterPosition shifterPosition) {
        switch (shifterPosition) {
            case SYSTEM: return SYSTEM;
            case FRONT_DERAILLEUR: return FRONT_DERAILLEUR;
            case REAR_DERAILLEUR: return REAR_DERAILLEUR;
            case LEFT_SHIFTER: return LEFT_SHIFTER;
            case RIGHT_SHIFTER: return RIGHT_SHIFTER;
            case EXTENSION_SHIFTER_ONE: return EXTENSION_SHIFTER_ONE;
            case LEFT_EXTENSION_SHIFTER_ONE: return LEFT_EXTENSION_SHIFTER_ONE;
            case RIGHT_EXTENSION_SHIFTER_ONE: return RIGHT_EXTENSION_SHIFTER_ONE;
            case EXTENSION_SHIFTER_TWO: return EXTENSION_SHIFTER_TWO;
            case LEFT_EXTENSION_SHIFTER_TWO: return LEFT_EXTENSION_SHIFTER_TWO;
            case RIGHT_EXTENSION_SHIFTER_TWO: return RIGHT_EXTENSION_SHIFTER_TWO;
            case UNKNOWN:
                return UNKNOWN;
            default:
                LogHelper.assertFailed(shifterPosition);
                return UNKNOWN;
        }

    }

    private static int shimanoCode(int deviceNumberId) {
        switch (deviceNumberId) {
            case 1:
                return 1;
            // 0xffff gives 0, the same as an unexpected id, but without the assertion log.
            case 0xffff:
                return 0;
            default:
                LogHelper.assertFailed(deviceNumberId);
                return 0;
        }
    }
}
