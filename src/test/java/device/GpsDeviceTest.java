/*
 * Runs GpsDevice against Robolectric's location manager, feeds it simulated fixes and inspects the
 * listener state that turns them into samples. Fixes add distance only once movement is confirmed,
 * and a fix far from the last one is not taken as a sample but is the reference for the next.
 * After disconnect, fixes no longer change the totals. When the reported speed stays above the
 * speed implied by the positions, the published speed switches to the latter.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.bike.GpsConnectionParams;
import app.capability.SensorMessages.MessageType;
import app.device.core.RecordingDeviceListener;
import app.link.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** A fix the given number of seconds in, heading north at 10 m/s. */
    private void fix(int second, double northMeters, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 metres per degree turns the metres into a latitude offset; the
        // longitude stays fixed, so fixes lie the given metres apart.
        location.setLatitude(52 + northMeters / 111195.0);
        location.setLongitude(13);
        location.setSpeed(speed);
        location.setAccuracy(3);
        location.setTime(1_700_000_000_000L + second * 1000L);
        // Wall time and elapsed time both step one second per call.
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper delivers the fix before the caller reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesBecomeSamplesOnceMovingIsConfirmed() {
        // Permission and an enabled provider must be set before connect, which reaches CONNECTED
        // once the looper runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecordingDeviceListener listener = new RecordingDeviceListener();
        GpsDevice gps = new GpsDevice(app, new GpsConnectionParams(), listener);
        gps.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.CONNECTED, gps.getConnectionState());
        assertTrue(listener.capabilities.contains(MessageType.Gps));

        GpsDevice.GpsListener.ListenerState state = gps.gpsListener.listenerState;
        for (int second = 0; second <= 5; second++) fix(second, second * 10, 10);
        // five deltas: not yet moving, so no distance and the speed is forced to 0
        assertEquals(0, state.totalDistance, 0);
        assertTrue(state.lastSample.toString().startsWith("GpsData [spd=0.0"));
        fix(6, 60, 10);
        // Only the last 10 m step counts toward distance, yet total time is 6 s, the span back to
        // the first fix.
        assertEquals(10, state.totalDistance, 0.1);
        assertEquals(6, state.totalTime, 1e-9);
        assertTrue(state.lastSample.toString().startsWith("GpsData [spd=10.0"));

        // a jump of a kilometre in a second is no sample, but the next fix is measured from it
        fix(7, 1060, 10);
        // Total time stays 6 because the jumped fix added nothing.
        assertEquals(6, state.totalTime, 1e-9);
        fix(8, 1070, 10);
        // The step from 1060 to 1070 adds 10 m, bringing the distance to 20.
        assertEquals(20, state.totalDistance, 0.1);

        gps.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, gps.getConnectionState());
        fix(9, 1080, 10);
        // After disconnect the fix at 9 s changes nothing.
        assertEquals(20, state.totalDistance, 0.1);
    }

    @Test
    public void locationSpeedIsPublishedWhenGpsSpeedReadsHigh() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsDevice gps = new GpsDevice(app, new GpsConnectionParams(), new RecordingDeviceListener());
        gps.connect();
        shadowOf(Looper.getMainLooper()).idle();

        // the fixes report 10 m/s but lie 8 m apart: after 15 s the speed from the locations wins
        for (int second = 0; second <= 16; second++) fix(second, second * 8, 10);
        String sample = gps.gpsListener.listenerState.lastSample.toString();
        // The sample text starts with spd=, so the text between the first '=' and the first ',' is
        // the published speed.
        assertEquals(8, Double.parseDouble(sample.substring(sample.indexOf('=') + 1, sample.indexOf(','))), 0.1);
    }
}
