/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Plugin access to an ANT+ stride (SDM) sensor. */
public abstract class AntPlusStrideSdmPcc extends AntPluginPcc {

    public interface IStrideCountReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    /**
     * Requests access to the sensor with the given device number. The result goes to
     * resultReceiver: with no ANT radio present, ADAPTER_NOT_DETECTED and no PCC.
     */
    public static void J(Context context, int deviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        resultReceiver.b(null, RequestAccessResult.ADAPTER_NOT_DETECTED, DeviceState.DEAD);
    }

    /** Subscribes to distance events. */
    public abstract void K(IDistanceReceiver receiver);

    /** Subscribes to cadence events. */
    public abstract void L(IInstantaneousCadenceReceiver receiver);

    /** Subscribes to speed events. */
    public abstract void M(IInstantaneousSpeedReceiver receiver);

    /** Subscribes to stride count events. */
    public abstract void N(IStrideCountReceiver receiver);
}
