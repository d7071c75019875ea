/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;

/** Answer of the ANT service to one IPC message. */
public class AntIpcResult {

    private final Bundle data;

    public AntIpcResult(Bundle data) {
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }
}
