/*
 * Checks three things about connection parameters. Every kind of parameters must survive a round
 * trip through its serialized string. A device name picks a model, and that model can override the
 * sensor type. Capabilities come from the model plus what has been learnt and stored in shared
 * preferences. Each test builds its objects directly and reads results through their public
 * methods, with the device manager used only to obtain a Bluetooth device.
 */
package app.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collection;

import app.capability.SensorMessages.MessageType;
import app.link.SensorType;
import ble.BtleDeviceManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionParamsTest {

    @Test
    public void savedParamsComeBackAsTheSameSensor() {
        // One instance of each kind of parameters: GPS, BLE, ANT, the simulated device info and
        // the three phone sensors. The temperature sensor sits at index 4, which the check after
        // the loop relies on.
        ConnectionParams[] all = {
                new GpsConnectionParams(),
                new BtleConnectionParams("TICKR X 12", BtleDeviceManager.getInstance().getDevice("00:11:22:AA:BB:CC"),
                        SensorType.HEARTRATE),
                new AntConnectionParams(AntSensorType.ANTPLUS_HEART_RATE, 12345, 1),
                new DeviceInfoImpl(SensorType.HEARTRATE, BikeModel.WAHOO_TICKR, "TICKR sim"),
                new TemperatureSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, 3),
                new BarometerConnectionParams(3),
                new AccelerometerConnectionParams(3)};
        for (ConnectionParams p : all) {
            // Deserializing must give an object that is equal, serializes to the identical string
            // and reports the same model, so the stored form stays stable across repeated saves.
            ConnectionParams back = ConnectionParams.deserialize(p.serialize());
            assertEquals(p, back);
            assertEquals(p.serialize(), back.serialize());
            assertEquals(p.getDevice(), back.getDevice());
        }
        // The two temperature sensors of a phone stay apart.
        assertFalse(new TemperatureSensor(Sensor.TYPE_TEMPERATURE, 3).equals(all[4]));

        // Input that is not JSON yields null rather than an exception.
        assertNull(ConnectionParams.deserialize("not json"));
        // An unknown network type also yields null.
        assertNull(ConnectionParams.deserialize("{\"networkType\":\"NOPE\",\"sensorType\":\"GPS\",\"deviceName\":\"x\"}"));
        // A known network with a sensor type it builds no parameters for is refused in the same
        // way.
        assertNull(ConnectionParams.deserialize("{\"networkType\":\"INTERNAL\",\"sensorType\":\"HEARTRATE\",\"deviceName\":\"x\"}"));
    }

    @Test
    public void deviceNameTellsTheModelAndItsSensorType() {
        // Matching ignores case. A name carrying the variant marker picks the variant model, not
        // the base model whose name it also begins with.
        assertEquals(BikeModel.WAHOO_TICKR_X, BikeModel.fromDeviceName("TICKR X 12"));
        assertEquals(BikeModel.WAHOO_TICKR, BikeModel.fromDeviceName("tickr 12"));
        // A name that matches no model gives null.
        assertNull(BikeModel.fromDeviceName("Someone's phone"));

        // The model overrides the sensor type passed in: a trainer model given as bike power
        // reports fitness equipment.
        assertEquals(SensorType.FITNESS_EQUIP,
                new DeviceInfoImpl(SensorType.BIKE_POWER, BikeModel.WAHOO_KICKR, "KICKR 1234").getSensorType());
        // A combined speed and cadence model given as cadence reports speed and takes the generic
        // speed model as its default device type. A plain generic cadence model keeps the cadence
        // type it was given.
        ConnectionParams rpmSpeed = new DeviceInfoImpl(SensorType.BIKE_CADENCE, BikeModel.WAHOO_RPM_SPEED, "RPM Speed 7");
        assertEquals(SensorType.BIKE_SPEED, rpmSpeed.getSensorType());
        assertEquals(BikeModel.GENERIC_BIKE_SPEED, rpmSpeed.getDefaultDeviceType());
        assertEquals(SensorType.BIKE_CADENCE,
                new DeviceInfoImpl(SensorType.BIKE_CADENCE, BikeModel.GENERIC_BIKE_CADENCE, "Crank 7").getSensorType());
    }

    @Test
    public void capabilitiesFollowTheModelTheFlagsAndWhatWasLearnt() {
        // The model's fixed capability set holds 11 message types, including heart rate but none
        // of the activity control, download or calibration types.
        Collection<?> tickrX = ConnectionCapabilities.capabilitiesFor(BikeModel.WAHOO_TICKR_X);
        assertEquals(11, tickrX.size());
        assertTrue(tickrX.contains(MessageType.Heartrate));
        assertFalse(tickrX.contains(MessageType.ActivityControl));
        assertFalse(tickrX.contains(MessageType.ActivityDownload));
        assertFalse(tickrX.contains(MessageType.RunCalibration));

        Application app = RuntimeEnvironment.getApplication();
        BarometerConnectionParams barometer = new BarometerConnectionParams(3);
        // Learnt capabilities persist in a preferences file per network and sensor, so the raw
        // write below lands in the same file the store reads.
        CapabilityStore.markCapability(app, barometer, MessageType.TemperatureCapability);
        // Writes a key that names no message type straight into that file.
        app.getSharedPreferences("com.ralrevio.connector.conn.connections.params.CapabilityStore-INTERNAL_BAROMETER", 0)
                .edit().putBoolean("NoSuchCapability", true).commit();
        Collection<?> learnt = barometer.getAvailableCapabilities(app);
        // Reading gives 2 types: pressure, which the barometer offers anyway, plus the temperature
        // capability learnt above. The unknown key is not among them.
        assertEquals(2, learnt.size());
        assertTrue(learnt.contains(MessageType.PressureCapability));
        assertTrue(learnt.contains(MessageType.TemperatureCapability));
        // Reading also removes the unknown key from the stored preferences.
        assertFalse(app.getSharedPreferences("com.ralrevio.connector.conn.connections.params.CapabilityStore-INTERNAL_BAROMETER", 0)
                .contains("NoSuchCapability"));
    }
}
