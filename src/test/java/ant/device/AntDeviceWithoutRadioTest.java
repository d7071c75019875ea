package ant.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.device.core.RecordingDeviceListener;
import app.link.ConnectionState;

import java.time.Duration;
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
        shadowOf(looper).idle();
        assertEquals(List.of(ConnectionState.CONNECTING), listener.states);
        assertEquals(1, listener.discoveryRequests.get());

        // recovering: discovery is asked for again every five seconds
        shadowOf(looper).idleFor(Duration.ofSeconds(11));
        assertTrue(listener.discoveryRequests.get() >= 3);
        assertEquals(ConnectionState.CONNECTING, device.getConnectionState());

        device.disconnect();
        shadowOf(looper).idle();
        assertEquals(List.of(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED), listener.states);
        shadowOf(looper).idleFor(Duration.ofSeconds(4));
    }
}
