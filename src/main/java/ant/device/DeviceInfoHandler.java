/*
 * Collects identity data from ANT+ plugin callbacks (manufacturer, model, hardware and software
 * revisions, serial) and forwards each field as its own Packet through emitPacket.
 * registerForDeviceInfoUpdates first checks that the device supports DeviceInfo, then picks a
 * receiver pair by plugin class. Common plugins get the manufacturer and product receivers, and
 * legacy common plugins get the manufacturer-and-serial and version-and-model receivers. Each
 * receiver builds packets only from its arguments and keeps no state, so the same receiver objects
 * serve every registration. Subclasses supply the log tag and the packet sink.
 */
package ant.device;

import app.bike.AntSensorType;
import app.capability.SensorMessages;
import app.deviceinfo.FirmwareRevisionPacket;
import app.deviceinfo.HardwareRevisionPacket;
import app.deviceinfo.ManufacturerNamePacket;
import app.deviceinfo.ModelNumberPacket;
import app.deviceinfo.SerialNumberPacket;
import app.deviceinfo.SoftwareRevisionPacket;
import app.log.LogHelper;
import app.manufacturer.ManufacturerIdentificationPacket;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumSet;

public abstract class DeviceInfoHandler {

    private final AntSensorType device;

    protected DeviceInfoHandler(AntSensorType device) {
        this.device = device;
    }

    private final AntPlusCommonPcc.IManufacturerIdentificationReceiver manufacturerReceiver
            = new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags, int hwRev,
                      int manufacturerId, int modelNumber) {
            // An unknown manufacturer id becomes Manufacturer.INVALID rather than null, so the
            // packets below are always built.
            Manufacturer man = Manufacturer.fromCode(manufacturerId);
            LogHelper.verbose3(DeviceInfoHandler.this.getLogTag(), "<< PCC onNewManufacturerIdentification hw=" + hwRev,
                    "man=" + man, "model=" + modelNumber);
            // Three packets per callback, in this order: the combined identification first, then
            // hardware revision and model number on their own.
            emitPacket(new ManufacturerIdentificationPacket(hwRev, man, modelNumber));
            emitPacket(new HardwareRevisionPacket(hwRev));
            emitPacket(new ModelNumberPacket(modelNumber));
        }
    };
    private final AntPlusCommonPcc.IProductInformationReceiver productReceiver
            = new AntPlusCommonPcc.IProductInformationReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags, int mainSoftwareRevision,
                      int supplementalSoftwareRevision, long serial) {
            // The version is the main revision, with ".supplemental" appended only when
            // supplemental is in 0..254; for example 3 and 7 give "3.7", while 3 and 255 give just
            // "3".
            StringBuilder vers = new StringBuilder(Integer.toString(mainSoftwareRevision));
            if (supplementalSoftwareRevision >= 0 && supplementalSoftwareRevision < 255) {
                vers.append('.').append(supplementalSoftwareRevision);
            }
            LogHelper.verbose2(DeviceInfoHandler.this.getLogTag(), "<< PCC onNewProductInformation sw=" + vers, "serial=" + serial);
            String versString = vers.toString();
            // The same string is sent as both the firmware and the software revision.
            emitPacket(new FirmwareRevisionPacket(versString));
            emitPacket(new SoftwareRevisionPacket(versString));
            emitPacket(new SerialNumberPacket(serial));
        }
    };
    private final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver legacyManufacturerReceiver
            = new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      int manufacturerID, int serialNumber) {
            Manufacturer manufacturer = Manufacturer.fromCode(manufacturerID);
            LogHelper.verbose2(DeviceInfoHandler.this.getLogTag(), "<< PCC onNewManufacturerAndSerial man=" + manufacturer,
                    "serial=" + serialNumber);
            // Only the manufacturer label is sent, so for an unknown id the packet carries
            // INVALID's label.
            emitPacket(new ManufacturerNamePacket(manufacturer.getLabel()));
            emitPacket(new SerialNumberPacket(serialNumber));
        }
    };
    private final AntPlusLegacyCommonPcc.IVersionAndModelReceiver versionReceiver
            = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      int hwVersion, int swVersion, int modelNumber) {
            // The legacy software version is a single integer with no supplemental part; for
            // example 12 gives "12", which is sent as both firmware and software revision.
            String swVersionString = Integer.toString(swVersion);
            LogHelper.verbose3(DeviceInfoHandler.this.getLogTag(), "<< PCC onNewVersionAndModel hw=" + hwVersion,
                    "sw=" + swVersionString, "model=" + modelNumber);
            emitPacket(new HardwareRevisionPacket(hwVersion));
            emitPacket(new FirmwareRevisionPacket(swVersionString));
            emitPacket(new SoftwareRevisionPacket(swVersionString));
            emitPacket(new ModelNumberPacket(modelNumber));
        }
    };

    void registerForDeviceInfoUpdates(AntPluginPcc pcc) {
        // The device's declared capability is checked before the plugin class, so unsupported
        // devices get no receivers of either kind.
        final boolean supportedCapability = device.supportsCapability(SensorMessages.MessageType.DeviceInfo);

        if (!supportedCapability) {
            LogHelper.debug2(getLogTag(), "registerForDeviceInfoUpdates battery not supported for",
                    device);
        } else if (pcc instanceof AntPlusCommonPcc) {
            LogHelper.debug(getLogTag(), ">> PCC AntPlusCommonPcc registerForDeviceInfoUpdates");
            AntPlusCommonPcc antCommon = (AntPlusCommonPcc) pcc;
            antCommon.G(this.manufacturerReceiver);
            antCommon.H(this.productReceiver);
        } else if (pcc instanceof AntPlusLegacyCommonPcc) {
            LogHelper.debug(getLogTag(), ">> PCC AntPlusLegacyCommonPcc registerForDeviceInfoUpdates");
            AntPlusLegacyCommonPcc antLegacyCommon = (AntPlusLegacyCommonPcc) pcc;
            antLegacyCommon.F(this.legacyManufacturerReceiver);
            antLegacyCommon.H(this.versionReceiver);
        } else {
            // Plugins of any other class are logged by simple name and get no receivers.
            LogHelper.error2(getLogTag(), "registerForDeviceInfoUpdates unexpected class", pcc.getClass().getSimpleName());
        }
    }

    protected abstract String getLogTag();

    protected abstract void emitPacket(Packet packet);
}
