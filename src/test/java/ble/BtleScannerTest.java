/*
 * Drives a BtleScanner made by the BtleDeviceManager singleton, with Robolectric's shadow adapter
 * and scanner playing the platform. Each test enables or disables the shadow adapter and calls
 * start(). It then takes the callback that start() registered with the shadow scanner and feeds it
 * scan results or a failure. The discovery listener appends one line per reported device to found,
 * so the expected list shows which advertisements were taken, in arrival order, and with what
 * sensor type.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import app.command.CommandResult.DiscoveryStatus;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Scanning as the BLE stack runs it, with Robolectric's adapter and scanner as the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtleScannerTest {

    /**
     * JUnit makes a new instance for each test, so this starts empty; the listener lambdas append
     * either "address type name rssi" or just the name.
     */
    private final List<String> found = new ArrayList<>();

    /** An advertisement: flags, then the 16-bit service list when service is not 0, then the name. */
    private static ScanResult advertisement(String address, int service, String name) {
        // The name takes one byte per character, so a five-character name such as "Strap" with a
        // service needs 3 + 4 + 2 + 5 = 14 bytes.
        byte[] bytes = new byte[3 + (service != 0 ? 4 : 0) + 2 + name.length()];
        int i = 0;
        // Each structure is a length byte that counts the type byte and the data, then the type,
        // then the data; the flags structure is therefore length 2.
        bytes[i++] = 2;
        bytes[i++] = 0x01;
        bytes[i++] = 0x06;
        if (service != 0) {
            bytes[i++] = 3;
            bytes[i++] = 0x03;
            // The 16-bit service goes low byte first, so 0x180D is written as 0x0D and then 0x18.
            bytes[i++] = (byte) service;
            bytes[i++] = (byte) (service >> 8);
        }
        // The length counts the type byte as well: "Strap" gives 6.
        bytes[i++] = (byte) (name.length() + 1);
        bytes[i++] = 0x09;
        for (char c : name.toCharArray()) {
            bytes[i++] = (byte) c;
        }
        // Every result carries RSSI -60, which is why each expected line ends in -60.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(bytes), -60, 0);
    }

    @Test
    public void scanReportsSupportedSensorsByServiceThenByName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BtleScanner scanner = BtleDeviceManager.getInstance().newScanner(RuntimeEnvironment.getApplication(),
                (device, sensorType, name, rssi, advData) -> found.add(device.getAddress() + " " + sensorType + " " + name + " " + rssi));

        // With the adapter off, start() refuses. Once it is on, the first start() scans and a
        // second one, while that scan runs, reports discovery already in progress.
        shadowOf(adapter).setEnabled(false);
        assertEquals(DiscoveryStatus.HARDWARE_NOT_ENABLED, scanner.start());
        shadowOf(adapter).setEnabled(true);
        assertEquals(DiscoveryStatus.SUCCESS, scanner.start());
        assertEquals(DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS, scanner.start());

        // Takes the callback the successful start() registered with the shadow scanner and calls
        // it as the platform would.
        ScanCallback platform = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        platform.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:00:00:00:00:01", 0x180D, "Strap"));
        platform.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:00:00:00:00:02", 0, "KICKR CORE 1A2B"));
        platform.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:00:00:00:00:03", 0x1818, "TICKR 9"));
        platform.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:00:00:00:00:04", 0x180F, "Lamp"));
        platform.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("00:00:00:00:00:05", 0, "DFU 1A2B"));

        // Only three of the five advertisements are reported: "Lamp" with 0x180F and "DFU 1A2B"
        // with no service list give nothing.
        assertEquals(List.of(
                "00:00:00:00:00:01 HEARTRATE Strap -60",
                "00:00:00:00:00:02 FITNESS_EQUIP KICKR CORE 1A2B -60",
                "00:00:00:00:00:03 BIKE_POWER TICKR 9 -60"), found);
        // The device seen is the one the manager hands out for its address.
        assertTrue(BtleDeviceManager.getInstance().findDevice("00:00:00:00:00:02") != null);

        // Stopping must unregister the callback from the platform scanner, which the empty set of
        // callbacks confirms.
        scanner.stop();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatFailedCanBeStartedAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BtleScanner scanner = BtleDeviceManager.getInstance().newScanner(RuntimeEnvironment.getApplication(),
                (device, sensorType, name, rssi, advData) -> found.add(name));
        shadowOf(adapter).setEnabled(true);
        assertEquals(DiscoveryStatus.SUCCESS, scanner.start());
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // After onScanFailed the scanner no longer counts as scanning, so start() succeeds rather
        // than reporting discovery already in progress.
        assertEquals(DiscoveryStatus.SUCCESS, scanner.start());
    }
}
