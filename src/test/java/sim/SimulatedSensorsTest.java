/*
 * Connects simulated sensors through SimDeviceFactory and drives the main looper's clock with
 * Robolectric. It checks the capabilities each simulator reports to the listener, the helper type
 * the app gets per message type, and the first readings those helpers deliver. It also checks that
 * a disconnected simulator falls silent, and that the Pioneer simulator accepts some monitor
 * commands and rejects others.
 */
package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import activity.download.RscmHelper;
import app.bike.ConnectionParams;
import app.capability.DistanceSensor;
import app.capability.SensorMessages.MessageType;
import app.capability.SpeedControl;
import app.capability.TrainerControl;
import app.device.core.AbstractDevice;
import app.device.core.RecordingDeviceListener;
import app.link.ConnectionState;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import pedal.PioneerPedalMonitor;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimulatedSensorsTest {

    /**
     * Collects the message types devices announce; shared by all devices in a test.
     */
    private final RecordingDeviceListener listener = new RecordingDeviceListener();

    /**
     * Each device reports to the same listener, so its capability set is the union across devices.
     */
    private AbstractDevice connect(ConnectionParams profile) {
        AbstractDevice device = SimDeviceFactory.create(RuntimeEnvironment.getApplication(), profile, listener);
        device.connect();
        return device;
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task that falls due, which is
     * what makes simulators emit timed samples.
     */
    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void simulatorsFeedTheHelpersThatTheAppReads() {
        AbstractDevice power = connect(PwrSimDevice.profile);
        AbstractDevice heart = connect(SimFieldN.profile);
        AbstractDevice crank = connect(RpmCrankSimDevice.profile);
        AbstractDevice run = connect(SimFieldC.profile);
        run(2);
        // Two simulated seconds are enough for all four devices to announce their capabilities.
        assertTrue(listener.capabilities.containsAll(List.of(MessageType.BikePower, MessageType.Heartrate,
                MessageType.CrankRevs, MessageType.RunSpeed, MessageType.RunStepRate, MessageType.RunDistance)));
        assertTrue(run.getHelperFor(MessageType.RunSpeed) instanceof RscmHelper);

        // Callbacks add to these lists while the test reads them.
        List<Double> watts = new CopyOnWriteArrayList<>();
        List<Integer> bpm = new CopyOnWriteArrayList<>();
        List<Double> rpm = new CopyOnWriteArrayList<>();
        ((SpeedControl) power.getHelperFor(MessageType.BikePower)).setSpeedListener(r -> watts.add(r.getSpeedValue()));
        ((TrainerControl) heart.getHelperFor(MessageType.Heartrate)).addCallback(r -> bpm.add(r.getSpeedCode()));
        ((DistanceSensor) crank.getHelperFor(MessageType.CrankRevs)).addListener(r -> rpm.add(r.getUnit().getRpm()));
        // Listeners are attached only after the first run, so these lists hold only readings from
        // the next three seconds.
        run(3);
        assertFalse(watts.isEmpty());
        // The first power value must lie within 10 of 100.
        assertEquals(100, watts.get(0), 10);
        assertFalse(bpm.isEmpty());
        assertEquals(90, bpm.get(0), 2);
        assertFalse(rpm.isEmpty());
        // The last cadence reading is checked, to within 5 of 63.
        assertEquals(63, rpm.get(rpm.size() - 1), 5);

        power.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, power.getConnectionState());
        // Snapshot the count so that three more seconds can prove no further power readings arrive
        // after the disconnect.
        int count = watts.size();
        run(3);
        assertEquals(count, watts.size());
    }

    @Test
    public void pioneerSimulatorAnswersTheMonitor() {
        // The cast gives access to the simulator's device field.
        PioneerSimDevice pioneer = (PioneerSimDevice) connect(PioneerSimDevice.sensorInfo);
        run(1);
        assertTrue(listener.capabilities.contains(MessageType.PioneerPedalMonitor));
        assertTrue(pioneer.getHelperFor(MessageType.PioneerPedalMonitor) instanceof PioneerPedalMonitor);
        // the monitor's own query on connecting is one the simulator does not take
        assertFalse(pioneer.device.send("sendGetSensorMode", new byte[0]));
        assertTrue(pioneer.device.send("sendGetCrankLength", new byte[0]));
        assertTrue(pioneer.device.send("sendStartManualZeroCalibration", new byte[0]));
        // the answers, then a loop of the nine payload pages, reach the monitor as the packets it casts them to
        run(12);
    }
}
