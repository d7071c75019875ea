/*
 * Connects a BtleDevice created by DeviceFactory to a peripheral simulated with Robolectric's
 * Bluetooth shadows. Each test first adds characteristics to the single service and then calls
 * connect(). connect() opens the GATT connection, and peripheralConnects() makes that service
 * discoverable, allows notifications and reports the link as connected. Later steps either push
 * values through notify() or fire GATT callbacks directly. The main looper runs the app's posted
 * work, while await() polls for writes and reads done on the command queue's own thread. Listener
 * callbacks land in events, which the assertions search.
 */
package ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.download.BatteryHelper;
import android.app.Application;
import activity.download.FirmwareDebugHelper;
import activity.download.HeadwindHelper;
import activity.download.HeartrateHelper;
import activity.download.SimpleDataHandler;
import bfile.BFileHelper;
import filepackets.StopTransferPacket;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import app.bike.BtleConnectionParams;
import app.capability.DistanceSensor;
import app.capability.SensorMessages.MessageType;
import app.capability.SignalMonitor.SignalQuality;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.device.core.AbstractDevice;
import app.device.core.DeviceFactory;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.SensorType;
import app.link.Transport;
import ble.AndroidBleDevice;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import units.PressureMath;

/**
 * A BLE device as the app connects it (DeviceFactory, connect), with Robolectric's Bluetooth
 * shadows as the peripheral: GATT states, discovery, helpers, the shared command queue and the
 * packets that notifications carry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtleDeviceTest {

    /**
     * Static, so it keeps counting across tests in the same JVM and each connect() uses a new
     * address, starting at 00:11:22:33:44:01; no test reuses a device that a singleton may still
     * hold for an earlier address.
     */
    private static int addressCount;

    /**
     * Copy-on-write because listener calls can arrive from the command queue's thread while the
     * test thread searches the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private BluetoothDevice bluetoothDevice;
    /**
     * The peripheral's single service. Characteristics must be added to it before connect(), since
     * peripheralConnects() registers the service and its notifications when the link comes up.
     */
    private final BluetoothGattService service = new BluetoothGattService(GattUuids.fromShort(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BtleDevice device;

    /**
     * Records each connection state, message type and error in events, in order. The other
     * callbacks are inert: isSupported answers false and sendCommand gives null.
     */
    private final AbstractDevice.DeviceListener listener = new AbstractDevice.DeviceListener() {
        @Override
        public void onDataChanged(AbstractDevice d, MessageType msgType) {
            events.add(msgType);
        }

        @Override
        public void onStateChanged(AbstractDevice d, ConnectionState state) {
            events.add(state);
        }

        @Override
        public void onError(AbstractDevice d, DeviceError error) {
            events.add(error);
        }

        @Override
        public void onMessage(AbstractDevice d, String title, String msg) {
        }

        @Override
        public boolean isSupported(Transport transport) {
            return false;
        }

        @Override
        public CommandResult sendCommand(DiscoveryListener discoveryListener, Transport... channels) {
            return null;
        }

        @Override
        public void onCommand(DiscoveryListener discoveryListener) {
        }
    };

    /** Adds a characteristic, with its notification descriptor, to the peripheral's service. */
    private BluetoothGattCharacteristic characteristic(int code, int properties) {
        // The 0x2902 descriptor is what the app writes ENABLE_NOTIFICATION_VALUE to when it sets
        // up notifications. The heart-rate test waits for that write.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.fromShort(code), properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.fromShort(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The app connects the peripheral under this name. */
    private void connect(String name, SensorType sensorType) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // %02X with the running count gives addresses such as 00:11:22:33:44:0A after ten
        // connections.
        bluetoothDevice = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++addressCount));
        BtleConnectionParams params = new BtleConnectionParams(name, new AndroidBleDevice(bluetoothDevice), sensorType);
        // DeviceFactory picks the device class from the name and sensor type; every test here
        // expects a BtleDevice.
        device = (BtleDevice) DeviceFactory.create(RuntimeEnvironment.getApplication(), params, null, 0, listener);
        device.connect();
        // Running the main looper for a second lets the work that connect() posted open the GATT
        // connection that gatt() and callback() then look up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        peripheralConnects();
    }

    /** The latest GATT connection comes up, with the service to discover. */
    private void peripheralConnects() {
        // Discovery only finds services registered on the shadow, and notifications can only be
        // enabled on characteristics it allows.
        shadowOf(gatt()).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadowOf(gatt()).allowCharacteristicNotification(characteristic);
        }
        // Reports the connection as the platform would. Idling the looper then runs the discovery,
        // helper set-up and state changes that this posts.
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(bluetoothDevice).getBluetoothGatts();
        // Takes the most recent connection, because a reconnect opens a new BluetoothGatt while
        // the closed one stays in the list.
        return gatts.get(gatts.size() - 1);
    }

    private BluetoothGattCallback callback() {
        return shadowOf(gatt()).getGattCallback();
    }

    /** The peripheral notifies a value of the characteristic. */
    private void notify(int code, int... bytes) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.fromShort(code));
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is cut to its low byte, so 0xFF becomes -1 and 200 becomes -56 as a signed
            // byte.
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        // The value is set on the characteristic and also passed to the callback, so both ways of
        // reading the notified value see it.
        callback().onCharacteristicChanged(gatt(), characteristic, value);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the command queue's own thread. */
    private static void await(BooleanSupplier condition) {
        // Ten seconds of busy polling with Thread.yield(). The condition depends on the queue's
        // own thread, which the main looper does not drive.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.yield();
        }
    }

    @After
    public void disconnect() {
        // Tests that finish the disconnect themselves set device to null, so nothing is
        // disconnected twice.
        if (device != null) {
            device.disconnect();
        }
    }

    @Test
    public void heartRateSensorConnectsDiscoversReadsAndNotifies() {
        characteristic(0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // 80 percent maps to GOOD, and 30 percent to LOW, as the battery quality test shows.
        characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{80});
        connect("Chest strap", SensorType.HEARTRATE);

        assertEquals(ConnectionState.CONNECTED, device.getConnectionState());
        assertTrue(events.contains(ConnectionState.CONNECTED));
        assertTrue(device.getHelper(HeartrateHelper.class) != null);

        // Notifications are set up and the battery level read, both through the shared command
        // queue, with the results fed back through the GATT callback.
        await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes()));
        BatteryHelper battery = (BatteryHelper) device.getHelper(BatteryHelper.class);
        await(() -> battery.getReading() != null);
        assertEquals(SignalQuality.GOOD, battery.getReading().getQuality());
        // Each result completed its own command, so the queue takes the next read at once.
        service.getCharacteristic(GattUuids.fromShort(0x2A19)).setValue(new byte[]{30});
        assertTrue(device.queueRead(0x2A19).isSuccess());
        await(() -> battery.getReading().getQuality() == SignalQuality.LOW);

        // A zero first byte followed by the heart rate, 72.
        notify(0x2A37, 0, 72);
        assertTrue(events.contains(MessageType.Heartrate));
        assertTrue(device.getHelperFor(MessageType.Heartrate) instanceof HeartrateHelper);

        // Disconnecting only goes to DISCONNECTING until the peripheral reports the link down.
        // That report then gives DISCONNECTED and closes the GATT object.
        device.disconnect();
        assertEquals(ConnectionState.DISCONNECTING, device.getConnectionState());
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        assertTrue(shadowOf(gatt()).isClosed());
        // Already disconnected, so the @After step is skipped.
        device = null;
    }

    @Test
    public void lostConnectionIsReportedAndReconnected() {
        characteristic(0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Chest strap", SensorType.HEARTRATE);

        // A link that drops without disconnect() being called is reported as lost. The device goes
        // back to CONNECTING and closes the old GATT object.
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(events.contains(DeviceError.BTLE_CONNECTION_LOST));
        assertEquals(ConnectionState.CONNECTING, device.getConnectionState());
        assertTrue(shadowOf(gatt()).isClosed());

        // Six polls of recovery, one to wait for its turn, then a new GATT connection.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // The reconnect opened a second GATT connection; the first stays in the list, closed.
        assertEquals(2, shadowOf(bluetoothDevice).getBluetoothGatts().size());
        // gatt() now picks the new connection, so the peripheral comes up on it.
        peripheralConnects();
        assertEquals(ConnectionState.CONNECTED, device.getConnectionState());
    }

    @Test
    public void exclusiveModeHasOneOwnerAtATime() {
        characteristic(0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Chest strap", SensorType.HEARTRATE);

        // The owner may request again, with or without characteristic codes, and others are
        // refused. Only the owner can release, and only once. After that another caller can take
        // the mode.
        assertTrue(device.requestExclusiveMode("upgrade", 0x2A37));
        assertTrue(device.requestExclusiveMode("upgrade"));
        assertFalse(device.requestExclusiveMode("other"));
        assertFalse(device.releaseExclusiveMode("other"));
        assertTrue(device.releaseExclusiveMode("upgrade"));
        assertFalse(device.releaseExclusiveMode("upgrade"));
        assertTrue(device.requestExclusiveMode("other"));
    }

    @Test
    public void headUnitFileRepliesSetThePacketSizeAndStopTransfers() {
        characteristic(0xE036, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        connect("ELEMNT BOLT 1A2B", SensorType.ELEMNT);
        // The "ELEMNT" name with the ELEMNT sensor type brings the file helper that handles
        // replies on 0xE036.
        assertTrue(device.getHelper(BFileHelper.class) != null);

        // A head unit that does not know the MTU check: the size discovered (512 less the header)
        // capped at 253.
        notify(0xE036, 0xFF, 13);
        assertEquals(253, device.getMtu());
        // One that does: the size it validated.
        notify(0xE036, 13, 200, 0);
        assertEquals(200, device.getMtu());

        // A start of transfer 6 that failed is answered with its stop.
        notify(0xE036, 3, 6, 1, 2);
        // The stop packet for transfer 6 must be written byte for byte as
        // StopTransferPacket.build(6) makes it.
        await(() -> Arrays.equals(StopTransferPacket.build(6), shadowOf(gatt()).getLatestWrittenBytes()));
    }

    @Test
    public void fanAsksForItsConfigurationOnConnect() {
        characteristic(0xE038, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        connect("HEADWIND 1A2B", SensorType.HEADWIND);

        // Written through the shared command queue and the set-value thread.
        await(() -> Arrays.equals(new byte[]{2}, shadowOf(gatt()).getLatestWrittenBytes()));
        // The configuration request has been written and headwind data reported.
        assertTrue(events.contains(MessageType.Headwind));

        List<String> heard = new ArrayList<>();
        ((HeadwindHelper) device.getHelper(HeadwindHelper.class)).addListener((HeadwindHelper.HeadwindListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HeadwindHelper.HeadwindListener.class},
                (proxy, method, args) -> heard.add(method.getName() + " " + Arrays.toString(args))));
        notify(0xE038, 1, 50, 2);  // status: 50 % in mode 2
        // Each call also carries a leading 0 before its value.
        assertEquals(List.of("onFanSpeedPercent [0, 50.0]", "onMode [0, 2]"), heard);
    }

    @Test
    public void firmwareDebugDataReachesItsListeners() {
        // Both firmware debug characteristics are present, and the data arrives on 0xE004.
        characteristic(0xE002, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(0xE004, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("TICKR 1A2B", SensorType.HEARTRATE);

        List<String> heard = new ArrayList<>();
        ((FirmwareDebugHelper) device.getHelper(FirmwareDebugHelper.class)).addListener(data -> heard.add(data.toString()));
        notify(0xE004, 1, 2, 3);
        // The three notified bytes reach the listener unchanged, as its data.
        assertEquals(List.of("FirmwareDebugData [data=[1, 2, 3]]"), heard);
    }

    @Test
    public void batteryPercentMapsToQuality() {
        characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Chest strap", SensorType.HEARTRATE);
        BatteryHelper battery = (BatteryHelper) device.getHelper(BatteryHelper.class);

        // Each pair is a percent and an index into qualities. 51 gives GOOD, 50 and 11 give LOW,
        // and 10 and 1 give CRITICAL. The 0 row expects CRITICAL only because the 1 before it left
        // that quality.
        int[][] percentAndQuality = {{51, 2}, {50, 1}, {11, 1}, {10, 0}, {1, 0}, {0, 0}};
        SignalQuality[] qualities = {SignalQuality.CRITICAL, SignalQuality.LOW, SignalQuality.GOOD};
        for (int[] pair : percentAndQuality) {
            notify(0x2A19, pair[0]);
            // 0 is no reading: the last quality stays.
            assertEquals("percent " + pair[0], qualities[pair[1]], battery.getReading().getQuality());
        }
        assertTrue(events.contains(MessageType.Battery));
    }

    @Test
    public void crankRevolutionsGiveCadenceAcrossRolloverAndSkipSpikes() {
        characteristic(0x2A5B, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Speed cadence", SensorType.BIKE_SPEED_CADENCE);
        SimpleDataHandler handler = (SimpleDataHandler) device.getHelper(SimpleDataHandler.class);

        // Crank revolutions and event time (1/1024 s), both 16 bits.
        notify(0x2A5B, 2, 0xFE, 0xFF, 0x00, 0xFA);  // 65534 revs at 64000
        DistanceSensor.DistanceReading first = handler.getCrankRevsData();
        // With no earlier sample there is no cadence: 0 rpm, and no CrankRevs event yet.
        assertEquals(0, first.getUnit().getRpm(), 0);
        assertFalse(events.contains(MessageType.CrankRevs));

        notify(0x2A5B, 2, 2, 0, 0x00, 0x02);  // both wrapped: 4 revs in 2 s
        // Revolutions 2 + 65536 - 65534 = 4, and ticks 512 + 65536 - 64000 = 2048, that is 2 s. So
        // 4 revolutions in 2 s is 120 rpm, weighted by the 4 revolutions.
        assertEquals(120, handler.getCrankRevsData().getUnit().getRpm(), 0.01);
        assertEquals(4, handler.getCrankRevsData().getWeight(), 0);
        assertTrue(events.contains(MessageType.CrankRevs));

        // 8 revolutions in 1024 ticks would be 480 rpm.
        notify(0x2A5B, 2, 10, 0, 0x00, 0x06);  // 8 revs in 1 s is a spike: dropped
        assertEquals(4, handler.getCrankRevsData().getWeight(), 0);

        notify(0x2A5B, 2, 11, 0, 0x00, 0x0A);  // 1 rev in 1 s from the spike's count
        // The dropped sample still became the reference: from 10 to 11 revolutions in 1 s is 60
        // rpm. The weight grows by that 1 revolution to 5.
        assertEquals(60, handler.getCrankRevsData().getUnit().getRpm(), 0.01);
        assertEquals(5, handler.getCrankRevsData().getWeight(), 0);
    }

    @Test
    public void footpodGivesRunSpeedAndStepRate() {
        characteristic(0x2A53, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Footpod", SensorType.FOOTPOD);

        // The speed field is 0x0300 = 768, low byte first, which at 1/256 m/s is 3 m/s.
        notify(0x2A53, 0, 0x00, 0x03, 180);  // 3 m/s at 180 steps a minute
        assertTrue(events.contains(MessageType.RunSpeed));
        assertTrue(events.contains(MessageType.RunStepRate));
    }

    @Test
    public void powerMeterGivesBikePower() {
        characteristic(0x2A63, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("Power meter", SensorType.BIKE_POWER);

        // The second 16-bit field, read low byte first, gives 200.
        notify(0x2A63, 0, 0, 200, 0);  // 200 W
        assertTrue(events.contains(MessageType.BikePower));
    }

    @Test
    public void runningMotionAnalysisRegistersRunMotion() {
        characteristic(0xE00E, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("TICKR X 1A2B", SensorType.HEARTRATE);

        // flags (step count, jerk), activity, timer, steps, samples, min/avg/max jerk, primary count
        notify(0xE00E, 0x05, 3, 0, 4, 10, 20, 0, 1, 0, 2, 0, 3, 0, 5, 0);  // cycling: not analysed
        // The running seed alone gives no RunMotion. Only the second running packet, compared
        // against it, does.
        notify(0xE00E, 0x05, 1, 0, 4, 10, 20, 0, 1, 0, 2, 0, 3, 0, 5, 0);  // running: the first seeds
        assertFalse(events.contains(MessageType.RunMotion));
        notify(0xE00E, 0x05, 1, 0, 8, 12, 40, 0, 4, 0, 8, 0, 9, 0, 7, 0);
        assertTrue(events.contains(MessageType.RunMotion));
    }

    @Test
    public void pressureInRangeGivesThePressureCapability() {
        characteristic(0xE00B, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        connect("ELEMNT BOLT 1A2B", SensorType.ELEMNT);

        // Read low byte first, 0x00061A80 is 400000 tenths, that is 40000 Pa.
        notify(0xE00B, 1, 0x80, 0x1A, 0x06, 0x00);  // 40000 Pa (0.1 Pa units): out of range
        assertFalse(events.contains(MessageType.PressureCapability));
        // 0x000F7602 is 1013250 tenths, that is 101325 Pa.
        notify(0xE00B, 1, 0x02, 0x76, 0x0F, 0x00);  // 101325 Pa
        assertTrue(events.contains(MessageType.PressureCapability));

        // Standard pressure gives 0 m, and 89875 Pa gives about 1000 m.
        assertEquals(0, PressureMath.standardElevationM(101325), 0.5);
        assertEquals(1000, PressureMath.standardElevationM(89875), 5);
        // Scaling both the pressure and the reference by 0.99 leaves the elevation near 1000 m,
        // because only their ratio matters.
        assertEquals(1000, PressureMath.calibratedElevationM(89875 * 0.99, 101325 * 0.99), 10);
    }
}
