/*
 * Picks the simulator class for a connection profile by comparing the requested params with the
 * static profile each simulator declares. The checks run in a fixed order, so the first equal
 * profile wins. Power-meter simulation is the fallback, reached both by its own profile and by any
 * profile that matches none of the others.
 */
package sim;

import android.content.Context;

import app.bike.ConnectionParams;
import app.device.core.AbstractDevice;
import app.log.LogHelper;

/**
 * Creates the simulator for one of the simulated profiles that SimStack discovers.
 */
public abstract class SimDeviceFactory {

    public static AbstractDevice create(Context context, ConnectionParams params, AbstractDevice.DeviceListener listener) {
        if (params.equals(SimFieldN.profile)) return new SimFieldN(context, params, listener);
        if (params.equals(SimFieldB.profile)) return new SimFieldB(context, params, listener);
        if (params.equals(SimFieldC.profile)) return new SimFieldC(context, params, listener);
        if (params.equals(RpmSpeedSimDevice.profile)) return new RpmSpeedSimDevice(context, params, listener);
        if (params.equals(RpmCrankSimDevice.profile)) return new RpmCrankSimDevice(context, params, listener);
        if (params.equals(PwrSpdCadSimDevice.profile)) return new PwrSpdCadSimDevice(context, params, listener);
        if (params.equals(RflktPlusSimDevice.profile)) return new RflktPlusSimDevice(context, params, listener);
        if (params.equals(PioneerSimDevice.sensorInfo)) return new PioneerSimDevice(context, params, listener);
        // Reaching here with anything other than the power profile is logged as a failed
        // assertion. A power simulator is still returned, so callers never get null.
        if (!params.equals(PwrSimDevice.profile)) {
            // Every simulated profile is listed above; an unknown one simulates a power meter.
            LogHelper.assertFailed("SimDeviceFactory unknown profile", params);
        }
        return new PwrSimDevice(context, params, listener);
    }
}
