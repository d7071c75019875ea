/*
 * Feeds raw eight-byte ANT pages straight into channel devices and checks how they are decoded and
 * routed. The common battery, manufacturer and product pages go to receivers registered through F,
 * G and H. Device-specific pages for the gear system are decoded into page objects. Muscle-oxygen
 * pages are decoded, throttled and marked with validity. Overridden callbacks append what arrives
 * to one shared list, which the asserts then read in order.
 */
package ant.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import ant.datapage.AntDataPage;
import ant.datapage.BatterySpeedsPage;
import ant.datapage.BikeStatusPage;
import ant.datapage.FeatureState;
import ant.datapage.GearShiftingPage;
import ant.datapage.SwitchPosition;
import ant.datapage.SwitchStatusPage;
import ant.moxy.MoxyDataPage;
import ant.moxy.MoxyMeasurementPage;
import app.bike.AntConnectionParams;
import app.bike.AntSensorType;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.CommonDataPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntPagesTest {

    /**
     * Shared by every override in a test; JUnit makes a fresh instance for each test method, so
     * the list starts empty.
     */
    private final List<Object> received = new ArrayList<>();

    /**
     * Narrows each int to a byte so pages can be written as unsigned values; 0xFF becomes -1 and
     * 0xA3 becomes -93.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * The gear-system channel under test, with its page callback replaced by recording, a fixed
     * log tag and a handler on the main looper.
     */
    private AntShimanoChannelDevice shimano() {
        return new AntShimanoChannelDevice(new AntConnectionParams(AntSensorType.SHIMANO_DI2, 7, 0), null) {
            @Override
            public void onShimanoPage(AntDataPage page) {
                received.add(page);
            }

            @Override
            protected String getLogTag() {
                return "test";
            }

            @Override
            protected Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
    }

    @Test
    public void commonPagesReachTheirReceivers() {
        AntChannelDevice device = shimano();
        // Each lambda checks the decoded fields it is handed and records a marker, so a page
        // routed to the wrong receiver fails an assert or the order check.
        device.F((ts, flags, time, volts, status, resolution, count, id) -> {
            assertEquals(32, time);
            assertEquals(3.5, volts.doubleValue(), 1e-9);
            assertEquals(BatteryStatus.GOOD, status);
            assertEquals(2, resolution);
            assertEquals(1, count);
            assertEquals(2, id);
            received.add("battery");
        });
        device.G((ts, flags, hardware, manufacturer, model) -> {
            assertEquals(5, hardware);
            assertEquals(32, manufacturer);
            assertEquals(0x1234, model);
            received.add("manufacturer");
        });
        device.H((ts, flags, main, supplemental, serial) -> {
            assertEquals(7, main);
            assertEquals(255, supplemental);
            assertEquals(0x12345678L, serial);
            received.add("product");
        });
        device.onCommonDataPage(CommonDataPage.BATTERY_STATUS, bytes(0x52, 0xFF, 0x21, 0x10, 0, 0, 0x80, 0xA3));
        device.onCommonDataPage(CommonDataPage.MANUFACTURER_IDENTIFICATION, bytes(0x50, 0xFF, 0xFF, 5, 32, 0, 0x34, 0x12));
        device.onCommonDataPage(CommonDataPage.PRODUCT_INFORMATION, bytes(0x51, 0xFF, 0xFF, 7, 0x78, 0x56, 0x34, 0x12));
        // Equality with exactly three markers shows that each receiver ran once, in the order the
        // pages were fed.
        assertEquals(List.of("battery", "manufacturer", "product"), received);
    }

    @Test
    public void shimanoPagesAreDecodedAndUnknownOnesDropped() {
        AntShimanoChannelDevice device = shimano();
        // Five pages go in, and the asserts below read the first four back in order, so the last
        // page fed is the one that gets dropped.
        device.onDeviceSpecificPage(bytes(0, 0xE4, 3, 12, 80, 1, 0xFF, 0xFF));
        device.onDeviceSpecificPage(bytes(4, 0x23, 0x10, 0xF0, 0x00, 0xFF, 0xFF, 0xFF));
        device.onDeviceSpecificPage(bytes(17, 0xFF, 0, 255, 0xFF, 0xFF, 0xFF, 0xFF));
        device.onDeviceSpecificPage(bytes(2, 0xFF, 255, 130, 140, 141, 110, 115));
        device.onDeviceSpecificPage(bytes(0x20, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(4, received.size());

        BatterySpeedsPage speeds = (BatterySpeedsPage) received.get(0);
        assertEquals(2, speeds.getSpeedCount(0));
        assertEquals(11, speeds.getSpeedCount(1));
        assertEquals(80, speeds.getBatteryLevel());

        SwitchStatusPage switches = (SwitchStatusPage) received.get(1);
        // Each switch position carries its own command and, where asserted, a sequence counter; a
        // position with no press decodes to NO_SWITCH rather than null.
        assertEquals(SwitchStatusPage.SwitchCommand.LONG_PRESS, switches.getSwitch(SwitchPosition.RIGHT_ONE).getCommand());
        assertEquals(3, switches.getSwitch(SwitchPosition.RIGHT_ONE).getSequence());
        assertEquals(SwitchStatusPage.SwitchCommand.SINGLE_CLICK, switches.getSwitch(SwitchPosition.LEFT_ONE).getCommand());
        assertEquals(SwitchStatusPage.SwitchCommand.NO_SWITCH, switches.getSwitch(SwitchPosition.RIGHT_TWO).getCommand());
        assertEquals(SwitchStatusPage.SwitchCommand.RELEASE, switches.getSwitch(SwitchPosition.LEFT_TWO).getCommand());

        BikeStatusPage bike = (BikeStatusPage) received.get(2);
        // The two shift features decode to different states, UNAVAILABLE and NO_FEATURE, from the
        // same page.
        assertEquals(FeatureState.UNAVAILABLE, bike.getFrontShift());
        assertEquals(FeatureState.NO_FEATURE, bike.getRearShift());

        GearShiftingPage gears = (GearShiftingPage) received.get(3);
        assertFalse(gears.hasFrontAdjustment());
        assertTrue(gears.hasRearAdjustment());
    }

    @Test
    public void moxyPagesAreThrottledAndCarryValidity() {
        // A muscle-oxygen device whose decoded pages are recorded instead of handled.
        AntCustomDevice device = new AntCustomDevice(new AntConnectionParams(AntSensorType.ANTPLUS_MUSCLE_OXYGEN, 9, 0), null) {
            @Override
            protected void onDeviceSpecificData(MoxyDataPage page) {
                received.add(page);
            }

            @Override
            protected String getLogTag() {
                return "test";
            }

            @Override
            protected Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        // tHb 12.34 g/dl, SmO2 65.3 %, the sensor asks for the time
        device.onDeviceSpecificPage(bytes(1, 0, 1, 0xFF, 0xD2, 0x04, 0x40, 0xA3));
        // a second page within 2 s is dropped
        device.onDeviceSpecificPage(bytes(1, 1, 0, 0xFF, 0xD2, 0x04, 0x40, 0xA3));
        // The page fed right after the first is dropped because the main looper's clock never
        // moves between the two calls.
        assertEquals(1, received.size());
        MoxyMeasurementPage page = (MoxyMeasurementPage) received.get(0);
        assertEquals(12.34, page.getFirstValue(), 1e-9);
        assertEquals(65.3, page.getSecondValue(), 1e-9);
        // Flags are a set, so the request for the time is checked by membership.
        assertTrue(page.getFlags().contains(MoxyMeasurementPage.MoxyFlag.UTC_TIME_REQUIRED));

        // tHb 0xFFE: ambient light too high; SmO2 0x3FF: invalid
        MoxyMeasurementPage bad = (MoxyMeasurementPage) MoxyDataPage.parse(bytes(1, 0, 0, 0xFF, 0xFE, 0x0F, 0xC0, 0xFF));
        assertEquals(MoxyMeasurementPage.Validity.AMBIENT_LIGHT_TOO_HIGH, bad.getFirstValidity());
        // An out-of-range reading carries its reason in the validity and leaves its value null.
        assertNull(bad.getFirstValue());
        assertEquals(MoxyMeasurementPage.Validity.INVALID, bad.getSecondValidity());
        assertNull(bad.getSecondValue());
        assertTrue(bad.getFlags().isEmpty());
        // A page too short for a measurement parses to null instead of throwing.
        assertNull(MoxyDataPage.parse(bytes(1, 0, 0)));
    }
}
