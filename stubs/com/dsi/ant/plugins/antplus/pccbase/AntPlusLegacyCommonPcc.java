/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** A PCC of a legacy ANT+ device, with the legacy identification pages. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void a(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion,
                int modelNumber);
    }

    /** Subscribes to manufacturer and serial. */
    public abstract void F(IManufacturerAndSerialReceiver receiver);

    /** Subscribes to version and model. */
    public abstract void H(IVersionAndModelReceiver receiver);
}
