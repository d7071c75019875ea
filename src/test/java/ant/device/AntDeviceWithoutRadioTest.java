/*
 * Runs ANT devices under Robolectric with no ANT radio, so connecting can never succeed. One test
 * drives a stride sensor's retry loop on its own looper and checks the states reported to a
 * recording listener. The other feeds gear-system pages to a device's channel and reads the gear
 * packet it would dispatch.
 */
package ant.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ant.datapage.BatterySpeedsPage;
import ant.datapage.BikeStatusPage;
import ant.plugin.AntShimanoChannelDevice;
import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.capability.GearStatus;
import app.device.core.RecordingDeviceListener;
import app.link.ConnectionState;
import app.packet.GearSelectionPacket;

import com.ralrevio.connector.packets.Packet;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntDeviceWithoutRadioTest {

    @Test
    public void strideSensorKeepsRetryingUntilDisconnected() {
        RecordingDeviceListener listener = new RecordingDeviceListener();
        AntPluginDevice device = AntDeviceFactory.create(RuntimeEnvironment.getApplication(),
                new AntConnectionParams(AntSensorType.ANTPLUS_STRIDE, 1, 0), null, 0, listener);
        device.connect();
        Looper looper = device.thread.getLooper();
        // idle() runs only what is due now, so the first discovery request and the CONNECTING
        // state appear before any retry.
        shadowOf(looper).idle();
        assertEquals(List.of(ConnectionState.CONNECTING), listener.states);
        assertEquals(1, listener.discoveryRequests.get());

        // recovering: discovery is asked for again every five seconds
        shadowOf(looper).idleFor(Duration.ofSeconds(11));
        // There must be at least three requests: the first, then retries at about 5 and 10 seconds
        // within the 11 seconds idled; >= leaves room for an extra one.
        assertTrue(listener.discoveryRequests.get() >= 3);
        assertEquals(ConnectionState.CONNECTING, device.getConnectionState());

        device.disconnect();
        shadowOf(looper).idle();
        assertEquals(List.of(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED), listener.states);
        // Lets any retry still queued come due after the disconnect; an exception thrown from it
        // on the looper would fail the test.
        shadowOf(looper).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void shimanoGearIsTheSelectedOneOutOfTheMaximum() throws Exception {
        List<Packet> sent = new ArrayList<>();
        AntShimanoDi2Device device = new AntShimanoDi2Device(RuntimeEnvironment.getApplication(),
                new AntConnectionParams(AntSensorType.SHIMANO_DI2, 7, 0), new RecordingDeviceListener(), true) {
            // Overriding dispatchPacket captures each packet the device emits instead of
            // delivering it.
            @Override
            protected void dispatchPacket(Packet packet) {
                sent.add(packet);
            }
        };
        // The channel object is private, so it is fetched by reflection to feed pages straight in.
        Field channel = AntShimanoDi2Device.class.getDeclaredField("pccHandler");
        channel.setAccessible(true);
        AntShimanoChannelDevice pages = (AntShimanoChannelDevice) channel.get(device);
        // the system has 2 chainrings and 11 sprockets; it rides on the 1st and the 4th
        pages.onShimanoPage(new BikeStatusPage(new byte[] {17, -1, 2, 11, -1, -1, -1, -1}));
        pages.onShimanoPage(new BatterySpeedsPage(new byte[] {0, 0, 1, 4, 80, 0, -1, -1}));

        // The gear packet is taken to be the last one dispatched, after both pages have arrived.
        GearSelectionPacket gears = (GearSelectionPacket) sent.get(sent.size() - 1);
        GearStatus front = gears.getGear(0);
        GearStatus rear = gears.getGear(1);
        // Indices are zero-based, so the comment's 1st chainring and 4th sprocket give 0 and 3.
        assertEquals(0, front.getIndex());
        assertEquals(2, front.getCount());
        assertEquals(3, rear.getIndex());
        assertEquals(11, rear.getCount());
    }
}
