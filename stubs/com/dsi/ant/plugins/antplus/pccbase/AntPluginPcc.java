/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** Access to one device through an ANT+ plugin (PCC). */
public abstract class AntPluginPcc {

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState deviceState);
    }

    public interface IPluginAccessResultReceiver {
        /** Result of an access request; pcc is null unless it succeeded. */
        void b(AntPluginPcc pcc, RequestAccessResult result, DeviceState deviceState);
    }

    public abstract DeviceState getDeviceState();

    public abstract void releaseAccess();

    /** Version of the plugin service this PCC needs. */
    protected abstract int l();

    /** Intent that binds the plugin service. */
    protected abstract Intent m();

    /** Handles an event message of the plugin service. */
    protected abstract void p(Message message);
}
