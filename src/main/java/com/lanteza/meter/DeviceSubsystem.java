/*
 * Decides in init whether sensor readings come from the Wahoo bridge or from DeviceManager, and
 * stores the answer in the static enabled flag. Every getter then forwards to WahooDevice when the
 * flag is set and to DeviceManager otherwise. init must run before the getters reflect the stored
 * mode, and release switches all of them back to DeviceManager. On API 34 and later, init never
 * enables the bridge and rewrites a Wahoo or Automatic setting to Device.
 */
package com.lanteza.meter;

import android.os.Build;
import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Chooses between the Wahoo sensor bridge and the device's own sensor manager,
 * and forwards the sensor readings and availability bits of the chosen one.
 */
abstract class DeviceSubsystem
{
    enum SensorSource
    {
        Wahoo(0),
        Automatic(1),
        Device(2);

        private final int code;

        SensorSource(int code)
        {
            this.code = code;
        }

        /**
         * Maps integer codes back to constants. When two constants share a code, the first in
         * declaration order is kept.
         */
        private static final SparseArray codeMap = new SparseArray();

        static
        {
            for (SensorSource type : EnumSet.allOf(SensorSource.class))
            {
                if (codeMap.get(type.getCode()) == null)
                {
                    codeMap.put(type.getCode(), type);
                }
            }
        }

        static SensorSource fromCode(int code)
        {
            // Returns null for a code that no constant uses, for example 5.
            return (SensorSource) codeMap.get(code);
        }

        int getCode()
        {
            return this.code;
        }
    }

    /**
     * Reset at the start of each init, so a second call evaluates the stored mode again.
     */
    private static boolean enabled;

    static boolean isBeforeApi34()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    static void init()
    {
        ApplicationLog.logDebug("DeviceSubsystem init");
        enabled = false;

        // Before API 34, Wahoo mode always enables the bridge. Automatic enables it only when a
        // Wahoo sensor is found, and Device leaves it off.
        if (isBeforeApi34())
        {
            SensorSource mode = AppPropertiesStore.getDeviceSubsystemMode();

            if (mode == SensorSource.Wahoo)
            {
                enabled = true;
            }
            else if ((mode == SensorSource.Automatic) && (WahooDevice.hasWahooSensor()))
            {
                enabled = true;
            }
        }
        else
        {
            // From API 34 the Wahoo bridge is not used: warn if a Wahoo sensor is present and switch to Device mode.
            SensorSource mode = AppPropertiesStore.getDeviceSubsystemMode();

            if ((mode == SensorSource.Wahoo) || (mode == SensorSource.Automatic))
            {
                if (WahooDevice.hasWahooSensor())
                {
                    // The alert is posted to MeterActivity as an action, which builds and shows
                    // the dialog on the launcher it receives.
                    MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
                    {
                        @Override
                        void runOn(MeterActivity launcher)
                        {
                            FadingAlertDialog d = new FadingAlertDialog(launcher);
                            d.setTitle(AppUtils.localize("OldBluetoothTitle"));
                            d.setMessage(AppUtils.localize("OldBluetoothMessage"));
                            d.setPositiveButton(AppUtils.localize("OK"));
                            d.show();
                        }
                    });
                }

                // The mode is rewritten even when no Wahoo sensor is found, so the next init reads
                // Device directly.
                AppPropertiesStore.setDeviceSubsystemMode(SensorSource.Device);
            }
        }
    }

    static void release()
    {
        // With enabled false, every getter below falls back to DeviceManager.
        enabled = false;
    }

    static IndexTimePair getPrimarySource()
    {
        return enabled ? WahooDevice.getFirstCadenceReading() : DeviceManager.getCadenceReading();
    }

    static Integer getSourceValue()
    {
        return enabled ? WahooDevice.getCadenceValue() : DeviceManager.getHeartRate();
    }

    static GridPoint getSourceSetting()
    {
        return enabled ? WahooDevice.getPowerAndBalance() : DeviceManager.getPowerBalance();
    }

    static IndexedTimestamp getSourceLimits()
    {
        return enabled ? WahooDevice.getFirstSpeedReading() : DeviceManager.getSpeedReading();
    }

    static Double getSourceScale()
    {
        return enabled ? WahooDevice.getCalculatedSpeed() : DeviceManager.getDistance();
    }

    static boolean isSourceAvailable()
    {
        return enabled ? WahooDevice.allBikeCadenceSet() : DeviceManager.isAnyCadenceOn();
    }

    static boolean isSourceSupported()
    {
        return enabled ? WahooDevice.allBikePowerSet() : DeviceManager.isAnyPowerOn();
    }

    static boolean isSourceActive()
    {
        return enabled ? WahooDevice.allBikeSpeedSet() : DeviceManager.isAnySpeedOn();
    }

    static boolean isSourceReady()
    {
        return enabled ? WahooDevice.allHeartRateSet() : DeviceManager.isAnyHeartRateOn();
    }

    static boolean isEnabled()
    {
        return enabled;
    }
}
