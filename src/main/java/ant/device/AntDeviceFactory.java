/*
 * Chooses the AntPluginDevice subclass for a connection. An active connection becomes an
 * AntCruxDevice; otherwise the sensor type picks a dedicated class, the listed ANT+ and Pioneer
 * types share AntCruxDevice, and any other type logs an assertion failure and still falls back to
 * AntCruxDevice.
 */
package ant.device;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.device.core.AbstractDevice;
import app.log.LogHelper;

public abstract class AntDeviceFactory {

    public static AntPluginDevice create(Context context, AntConnectionParams antDevice, CruxTrackCfg cruxTrackCfg, int deviceSeqNum, AbstractDevice.DeviceListener deviceListener) {

        final AntSensorType sensorType = antDevice.getAntSensorType();
        // isStandardProfile is passed as the loadPrefs flag to the constructors that take one; the
        // fallback passes true instead.
        final boolean standardProfile = antDevice.isStandardProfile();

        // This check comes before the switch, so an active SHIMANO_DI2 connection, for example,
        // still gets an AntCruxDevice.
        if (antDevice.isActive()) {
            return new AntCruxDevice(context, antDevice, cruxTrackCfg, deviceSeqNum, antDevice.getDeviceName(), standardProfile, deviceListener);
        }

        switch (sensorType) {
            case SHIMANO_DI2:
                return new AntShimanoDi2Device(context, antDevice, deviceListener, standardProfile);
            case ANTPLUS_MUSCLE_OXYGEN:
                return new AntMoxyDevice(context, antDevice, deviceListener);
            case ANTPLUS_FITNESS_EQUIPMENT:
                return new AntFecDevice(context, antDevice, deviceListener);
            case ANTPLUS_TYRE_PRESSURE:
                return new TyrePressureHandler(context, antDevice, deviceListener);
            case ANTPLUS_STRIDE:
                return new StrideSensorHandler(context, antDevice, deviceListener);
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_LEV:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return new AntCruxDevice(context, antDevice, cruxTrackCfg, deviceSeqNum, antDevice.getDeviceName(), standardProfile, deviceListener);
        }

        // Reached only by sensor types the switch does not list.
        LogHelper.assertFailed(sensorType);
        return new AntCruxDevice(context, antDevice, cruxTrackCfg, deviceSeqNum, antDevice.getDeviceName(), true, deviceListener);
    }
}
