/*
 * Checks how the ANT radio stack reports hardware state when ANT components are missing from the
 * Robolectric package manager. Each test builds a stack with a no-op listener, then reads its
 * hardware state and the discovery status for ANT transports. It also checks that acquiring a
 * channel fails. The stack is shut down after every test.
 */
package ant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import app.bike.AntSensorType;
import app.bike.ConnectionParams;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.link.HardwareState;
import app.link.Transport;
import app.sensor.SensorConnection;
import app.stack.BaseStack;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntNoRadioTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created inside each test, after the package-manager setup that test needs.
     */
    private AntRadioStack stack;

    /**
     * Every callback is a no-op; sendCommandAndWait returns null and supportsSensor returns false,
     * so the stack gets nothing back from the app.
     */
    private final BaseStack.StackListener listener = new BaseStack.StackListener() {
        @Override
        public void onHardwareStateChanged(BaseStack stack, HardwareState state) {
        }

        @Override
        public void onDeviceFound(ConnectionParams params) {
        }

        @Override
        public void onDeviceUpdated(ConnectionParams params, int rssi) {
        }

        @Override
        public void onDeviceLost(ConnectionParams params) {
        }

        @Override
        public void sendCommand(DiscoveryListener command) {
        }

        @Override
        public CommandResult sendCommandAndWait(DiscoveryListener command, Transport... transports) {
            return null;
        }

        @Override
        public boolean supportsSensor(Transport transport) {
            return false;
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection connection, String message, String firmware) {
        }
    };

    /** The statuses that discovery on ANT+ and Shimano gets. */
    private Map<Transport, CommandResult.DiscoveryStatus> discover() {
        // updateDiscovery writes its statuses into this map, which the tests then read per
        // transport.
        Map<Transport, CommandResult.DiscoveryStatus> statuses = new EnumMap<>(Transport.class);
        stack.updateDiscovery(Set.of(Transport.ANT, Transport.ANT_SHIMANO), statuses);
        return statuses;
    }

    @After
    public void shutdown() {
        stack.shutdown();
    }

    @Test
    public void withoutRadioNoChannelIsHad() {
        // With neither the radio library nor the service registered, the hardware counts as
        // unsupported.
        stack = new AntRadioStack(context, listener);
        assertEquals(HardwareState.HARDWARE_NOT_SUPPORTED, stack.getHardwareState());
        assertEquals(CommandResult.DiscoveryStatus.HARDWARE_NOT_SUPPORTED, discover().get(Transport.ANT_SHIMANO));
        // Acquiring a channel yields null rather than throwing when the hardware is unsupported.
        assertNull(AntServiceFacade.acquireChannel(context, ChannelRequest.antPlus(0), null, null));

        ChannelDiscovery discovery = ChannelDiscovery.createAntPlus(new ChannelDiscovery.ResultListener() {
            @Override
            public void onDeviceFound(AntSensorType type, int deviceNumber, int manufacturerId, boolean isNew) {
            }

            @Override
            public void onRssiFound(AntSensorType type, int deviceNumber, int manufacturerId, int rssi) {
            }
        }, 0, new Handler(Looper.getMainLooper()));
        // Discovery is still created, but access is refused without the radio.
        assertFalse(discovery.requestAccess(context));
    }

    @Test
    public void radioLibraryOrServiceWithoutAdapterIsNotEnabled() {
        // Registering the shared library name alone moves the state from unsupported to not
        // enabled.
        shadowOf(context.getPackageManager()).addSystemSharedLibraryName("com.dsi.ant.antradio_library");
        stack = new AntRadioStack(context, listener);
        assertEquals(HardwareState.HARDWARE_NOT_ENABLED, stack.getHardwareState());

        PackageInfo service = new PackageInfo();
        service.packageName = "com.dsi.ant.service.socket";
        service.versionCode = 40800;
        // Installing the service package as well leaves the state not enabled, since the test host
        // has no adapter to turn on.
        shadowOf(context.getPackageManager()).installPackage(service);
        assertEquals(HardwareState.HARDWARE_NOT_ENABLED, stack.getHardwareState());
        // Discovery on ANT reports the same not-enabled status as the hardware state.
        assertEquals(CommandResult.DiscoveryStatus.HARDWARE_NOT_ENABLED, discover().get(Transport.ANT));
        // A channel request for the gear system also returns null.
        assertNull(AntServiceFacade.acquireChannel(context, ChannelRequest.shimano(0), null, null));
    }
}
