/*
 * Checks that the firmware update workers for three device generations start an upgrade from files
 * written to the app's firmware storage, and that each refuses a second upgrade while one runs. A
 * version is parsed from a one-entry list and its image and package files are written where the
 * version says. Each worker shares a stub host whose connection is the unconnected trainer. Each
 * worker is asserted idle, then started with result 0, then started again with result 16.
 */
package activity.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import app.bike.BikeModel;
import app.bike.BtleConnectionParams;
import app.capability.SensorMessages;
import app.device.core.DeviceFactory;
import app.deviceinfo.FirmwareRevisionPacket;
import app.firmware.FirmwareVersion;
import app.link.SensorType;
import ble.AndroidBleDevice;
import ble.gatt.BtleDevice;
import com.ralrevio.common.codecs.Decoder;
import fcpr.packet.ReadDeviceInfoPacket;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The firmware workers that the device's firmware helper picks, started on a version from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpgradeTest {

    /** A trainer not yet connected: the workers' commands find no GATT and are not sent. */
    private final BtleDevice trainer = (BtleDevice) DeviceFactory.create(RuntimeEnvironment.getApplication(),
            new BtleConnectionParams("KICKR 1A2B", new AndroidBleDevice(BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice("00:11:22:33:44:55")), SensorType.BIKE_POWER), null, 0, null);

    /**
     * A host stub with no listeners and no helpers that reports itself enabled and ignores
     * capability requests and interrupts, so only the workers' own state decides the results.
     */
    private final FirmwareControlHelper.FirmwareHost host = new FirmwareControlHelper.FirmwareHost() {
        @Override
        public void onInterrupt(String reason) {
        }

        @Override
        public Collection getListeners() {
            return Collections.emptySet();
        }

        @Override
        public int getMaxCount() {
            return 0;
        }

        @Override
        public BtleDevice getConnection() {
            return trainer;
        }

        @Override
        public BikeModel getQuality() {
            return BikeModel.WAHOO_KICKR;
        }

        @Override
        public boolean isEnabledHost() {
            return true;
        }

        @Override
        public SensorMessages getHelperFor(SensorMessages.MessageType capability) {
            return null;
        }

        @Override
        public void requestCapability(SensorMessages.MessageType capability) {
        }
    };

    @Test
    public void anUpgradeStartsFromTheImageOnDiskAndABusyWorkerRefusesAnother() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The list parser's entries are cast to FirmwareVersion; the single entry here is the
        // version every worker is asked to install.
        FirmwareVersion version = (FirmwareVersion) FirmwareVersion.parseList("[{\"firmware_name\":\"KICKR\","
                + "\"firmware_directory\":\"kickr\",\"firmware_vendor\":\"wf\",\"firmware_version\":\"1.4.0\","
                + "\"firmware_comment\":\"\"}]").get(0);
        File image = version.getFile(context, FirmwareVersion.FileType.BIN);
        // Files.write does not create directories, so the version's directory is made first, or
        // the write would throw.
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2, 3, 0x12, 0x34});

        FirmwareUpgrader gen3 = new FirmwareUpgrader(context, host);
        assertFalse(gen3.isUpgrading());
        // A first call returns 0, and the worker then reports itself upgrading.
        assertEquals(0, gen3.upgradeFirmware(version));
        assertTrue(gen3.isUpgrading());
        // A second call on the same busy worker is refused with 16 instead of starting over.
        assertEquals(16, gen3.upgradeFirmware(version));

        // Each generation gets its own worker object, so the busy state of the worker above does
        // not carry over.
        DfuWorkerGen4 gen4 = new DfuWorkerGen4(context, false, host);
        assertFalse(gen4.isUpgrading());
        assertEquals(0, gen4.upgradeFirmware(version));
        assertTrue(gen4.isUpgrading());
        assertEquals(16, gen4.upgradeFirmware(version));

        // The older platform flashes a package to the side that is not running.
        File firmwarePackage = version.getFile(context, FirmwareVersion.FileType.WFFIRMWARE);
        Files.write(firmwarePackage.toPath(), "; file:firmwareA\n@8000\n01 02 03\n".getBytes());
        // This worker takes a device-info packet and a firmware-revision packet, both built here
        // from fixed bytes and text.
        DfuWorkerGen2 gen2 = new DfuWorkerGen2(context, host, new ReadDeviceInfoPacket(new byte[]{34, 0}),
                new FirmwareRevisionPacket(new Decoder("1.3.0.b".getBytes())));
        assertFalse(gen2.isUpgrading());
        assertEquals(0, gen2.upgradeFirmware(version));
        assertTrue(gen2.isUpgrading());
        assertEquals(16, gen2.upgradeFirmware(version));
    }
}
