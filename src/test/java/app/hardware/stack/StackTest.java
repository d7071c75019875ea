/*
 * Drives the phone-sensor, GPS and Bluetooth LE stacks against Robolectric's shadow services and
 * checks what they report. A dynamic proxy stands in for the stack listener and records each
 * callback as its method name and first argument. The discover helper passes a set of transports
 * to the stack and then runs the main looper, so that posted work has happened before the test
 * looks. Connections are exercised by injecting sensor events and scan results through the
 * shadows.
 */
package app.hardware.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import activity.download.AccelerometerFeature;
import activity.download.PressureHelper;
import app.bike.AccelerometerConnectionParams;
import app.bike.BarometerConnectionParams;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.bluetooth.BluetoothLeStack;
import app.calibration.CalibrationBroadcaster;
import app.capability.SensorMessages.MessageType;
import app.command.CommandResult.DiscoveryStatus;
import app.link.HardwareState;
import app.link.SensorType;
import app.link.Transport;
import app.sensor.SensorConnection;
import app.stack.BaseStack;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StackTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the listener calls by method name and first argument. */
    private final List<String> calls = new ArrayList<>();

    /**
     * The proxy returns null for every listener method, which works only for methods returning
     * void or an object; a primitive return would fail when unboxed.
     */
    private final BaseStack.StackListener listener = (BaseStack.StackListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{BaseStack.StackListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + " " + (args != null ? args[0] : ""));
                return null;
            });

    /**
     * Builds the set of transports to keep active. Passing none asks the stack to stop
     * discovering, as the tests do before restarting a search.
     */
    private Map<Transport, DiscoveryStatus> discover(BaseStack stack, Transport... transports) {
        Map<Transport, DiscoveryStatus> statuses = new EnumMap<>(Transport.class);
        EnumSet<Transport> active = EnumSet.noneOf(Transport.class);
        for (Transport t : transports) {
            active.add(t);
        }
        stack.updateDiscovery(active, statuses);
        // Idling the main looper runs anything the stack posted there, so recorded calls are
        // complete before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return statuses;
    }

    @Test
    public void internalStackFindsThePhonesPressureSensorOnce() {
        InternalStack stack = new InternalStack(app, listener);
        // With no pressure sensor on the shadow phone, the internal transport is reported as
        // unsupported.
        assertEquals(DiscoveryStatus.HARDWARE_NOT_SUPPORTED, discover(stack, Transport.INTERNAL).get(Transport.INTERNAL));

        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // Once a pressure sensor exists, discovery succeeds and reports exactly one device, equal
        // to barometer params built with the same argument.
        assertEquals(DiscoveryStatus.SUCCESS, discover(stack, Transport.INTERNAL).get(Transport.INTERNAL));
        assertEquals(List.of("onDeviceFound " + new BarometerConnectionParams(3)), calls);
        assertEquals(HardwareState.HARDWARE_READY, stack.getHardwareState());
        // Asking again while the search runs is refused as already in progress.
        assertEquals(DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS,
                discover(stack, Transport.INTERNAL).get(Transport.INTERNAL));

        // Stopping with an empty set leaves the stack reporting no supported hardware.
        discover(stack);
        assertEquals(HardwareState.HARDWARE_NOT_SUPPORTED, stack.getHardwareState());
    }

    @Test
    public void phoneBarometerConnectsOnceAndOffersPressure() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(pressure);
        InternalStack stack = new InternalStack(app, listener);
        BarometerConnectionParams barometer = new BarometerConnectionParams(3);
        List<String> heard = new ArrayList<>();
        // Records each connection callback by method name and its second argument, which for the
        // capability callback is the message type.
        SensorConnection.SensorConnectionListener connectionListener = (SensorConnection.SensorConnectionListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SensorConnection.SensorConnectionListener.class},
                        (proxy, method, args) -> heard.add(method.getName() + " " + args[1]));

        // Asking for equal params again returns the same connection, even when no listener is
        // given.
        SensorConnection connection = stack.createSensorConnection(barometer, null, connectionListener, 0);
        assertSame(connection, stack.createSensorConnection(new BarometerConnectionParams(3), null, null, 0));
        // The first reading makes the connection count as connected and announce the pressure
        // capability.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1013.25f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connection.isConnected());
        assertTrue(heard.toString(), heard.contains("onCapabilityDetected PressureCapability"));
        assertTrue(connection.getCapability(MessageType.PressureCapability) != null);
        List<Object> readings = new ArrayList<>();
        ((PressureHelper) connection.getCapability(MessageType.PressureCapability)).addListener(readings::add);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1000f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // One reading of 1000 hPa arrives, reported as 100000 N/m² since 1 hPa is 100 N/m².
        assertEquals(1, readings.size());
        assertTrue(readings.toString(), readings.get(0).toString().contains("pressureNpM2=100000.0"));

        // Shutting down drops every connection and unregisters every sensor listener from the
        // manager.
        stack.shutdown();
        assertTrue(stack.getConnections().isEmpty());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void phoneAccelerometerSamplesReachItsListeners() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        InternalStack stack = new InternalStack(app, listener);
        SensorConnection connection = stack.createSensorConnection(new AccelerometerConnectionParams(3), null, null, 0);
        // The first sample connects the accelerometer. Only the second sample, sent after the
        // listener is added, is counted.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();

        List<Object> samples = new ArrayList<>();
        ((AccelerometerFeature) connection.getCapability(MessageType.Accelerometer)).addListener(samples::add);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 3f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one sample arrives, carrying the three axis values in order.
        assertEquals(1, samples.size());
        assertTrue(samples.toString(), samples.get(0).toString().contains("[1.0, 2.0, 3.0]"));
        stack.shutdown();
    }

    @Test
    public void gpsStackReportsWhetherGpsIsOn() {
        GpsStack stack = new GpsStack(app, listener);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Hardware state follows whether the GPS provider is enabled, and is read again at each
        // call.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(HardwareState.HARDWARE_NOT_ENABLED, stack.getHardwareState());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(HardwareState.HARDWARE_READY, stack.getHardwareState());
        assertEquals(DiscoveryStatus.SUCCESS, discover(stack, Transport.GPS).get(Transport.GPS));
    }

    @Test
    public void bleScanResultBecomesADeviceAndIsBroadcastOnce() {
        // Grants the scan and connect permissions, declares the Bluetooth features and enables the
        // adapter, so the stack can start a scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A phone without the watch app: its service cannot be bound.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));

        BluetoothLeStack stack = new BluetoothLeStack(app, listener);
        assertEquals(DiscoveryStatus.SUCCESS, discover(stack, Transport.BTLE).get(Transport.BTLE));
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("KICKR SNAP 1234");
        // Takes the scan callback that starting discovery registered with the shadow scanner.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The same device arrives twice with different signal strengths. The first result
        // announces it and the second only updates it.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onDeviceFound BTLEConnectionParams [KICKR SNAP 1234"));
        assertTrue(calls.get(1), calls.get(1).startsWith("onDeviceUpdated"));
        HashSet<ConnectionParams> found = new HashSet<>();
        stack.getDiscoveredDevices(found);
        // The single found device takes its model from the advertised name, and that trainer model
        // makes it fitness equipment.
        ConnectionParams params = found.iterator().next();
        assertEquals(BikeModel.WAHOO_KICKR_SNAP, params.getDevice());
        assertEquals(SensorType.FITNESS_EQUIP, params.getSensorType());

        // A later search finds it anew, but it is announced only once.
        discover(stack);
        // After stopping and starting again, the scan callback is looked up anew and the device is
        // announced as found again.
        discover(stack, Transport.BTLE);
        scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.get(2), calls.get(2).startsWith("onDeviceFound"));

        // Across both searches only one calibration broadcast is sent, naming the model by its
        // enum constant.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(CalibrationBroadcaster.ACTION, broadcasts.get(0).getAction());
        assertEquals("WAHOO_KICKR_SNAP", broadcasts.get(0).getStringExtra("model"));
    }
}
