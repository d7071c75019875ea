/*
 * Feeds raw characteristic bytes to Packet.createPacket, which picks a packet class from the
 * characteristic number and the leading bytes, and checks the decoded fields. The tests cover
 * measurement and feature characteristics, control-point replies that become calibration messages,
 * and the transfer characteristic. They also cover the null returned for empty, short, skipped or
 * unknown input. Packet.createCpmmPacket is tested on its own because the caller, not the data,
 * chooses the crank or wheel view.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.packet.heartrate.HeartrateBroadcastPacket;
import app.rscm.RscmPacket;
import app.transfer.InitTransferPacket;
import battery.BatteryLevelPacket;
import brareno.CrankPacket;
import brareno.WheelPacket;
import crank.GetCrankLengthMessage;
import crank.ManualZeroMessage;
import crank.SetCrankLengthMessage;
import cyclingspeed.CscMeasurementPacket;
import powerfeature.CyclingPowerFeaturePacket;
import powermeasurement.CpmmPacket;
import txcp.TxcpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

    /**
     * Narrows each int to a byte so tests can write values such as 0xFE without casts; values
     * above 127 wrap to negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void standardCharacteristicsBecomeTheirPackets() {
        assertEquals(85, ((BatteryLevelPacket) Packet.createPacket(10777, bytes(85))).getPercent());
        // A level of 200 comes back as -1 rather than being passed through.
        assertEquals(-1, ((BatteryLevelPacket) Packet.createPacket(10777, bytes(200))).getPercent());

        assertEquals(72, ((HeartrateBroadcastPacket) Packet.createPacket(10807, bytes(0x00, 72))).getBpm());
        // With the flag byte 0x01 the rate is read from two bytes little-endian, 0x012C = 300.
        // With 0x00 it is a single byte, 72.
        assertEquals(300, ((HeartrateBroadcastPacket) Packet.createPacket(10807, bytes(0x01, 0x2C, 0x01))).getBpm());

        // Speed 3 m/s (768/256), 180 steps/min, stride 150 cm, total distance 10000 tenths of a metre.
        RscmPacket rsc = (RscmPacket) Packet.createPacket(10835, bytes(0x03, 0x00, 0x03, 180, 0x96, 0x00, 0x10, 0x27, 0, 0));
        assertEquals(3.0, rsc.getSpeed(), 1e-9);
        assertEquals(180, rsc.getStepRate());
        assertEquals(1.5, rsc.getStride(), 1e-9);
        assertEquals(10000, rsc.getDistance());

        // Flag 0x03 announces both blocks. The wheel revs 0x80000001 come back unsigned, then the
        // wheel time is 0x0400 = 1024, the crank revs 0x0010 = 16 and the crank time 0x0800 =
        // 2048.
        CscMeasurementPacket both = (CscMeasurementPacket) Packet.createPacket(10843,
                bytes(0x03, 0x01, 0x00, 0x00, 0x80, 0x00, 0x04, 0x10, 0x00, 0x00, 0x08));
        assertEquals(0x80000001L, both.getWheelRevs());
        assertEquals(1024, both.getLastWheelEventTime());
        assertEquals(16, both.getCrankRevs());
        assertEquals(2048, both.getLastCrankEventTime());
        // With only flag 0x02 there is no wheel block, so the crank revs 5 and the time 0x0400
        // follow the flag directly.
        CscMeasurementPacket crankOnly = (CscMeasurementPacket) Packet.createPacket(10843, bytes(0x02, 0x05, 0x00, 0x00, 0x04));
        assertFalse(crankOnly.hasWheelRevs());
        assertEquals(5, crankOnly.getCrankRevs());
        assertEquals(1024, crankOnly.getLastCrankEventTime());
    }

    @Test
    public void powerControlPointAndFeatureAnswerTheCalibrationHelper() {
        // Accepted replies start with 0x20, and the second byte picks the message class. The third
        // byte 0x01 reads as success, while 0x03 below does not. The crank length comes back raw:
        // 0x5A, 0x01 give 0x015A = 346.
        GetCrankLengthMessage length = (GetCrankLengthMessage) Packet.createPacket(10854, bytes(0x20, 0x05, 0x01, 0x5A, 0x01));
        assertEquals(93, length.getType());
        assertTrue(length.isSuccess());
        assertEquals(346, length.getRawCrankLength());
        ManualZeroMessage zero = (ManualZeroMessage) Packet.createPacket(10854, bytes(0x20, 0x0C, 0x01, 0xF6, 0xFF));
        assertEquals(91, zero.getType());
        assertTrue(zero.isSuccess());
        SetCrankLengthMessage set = (SetCrankLengthMessage) Packet.createPacket(10854, bytes(0x20, 0x04, 0x03));
        assertEquals(92, set.getType());
        assertFalse(set.isSuccess());
        // A leading byte other than 0x20, or a second byte with no matching message such as 0x07,
        // gives null.
        assertNull(Packet.createPacket(10854, bytes(0x10, 0x05, 0x01)));
        assertNull(Packet.createPacket(10854, bytes(0x20, 0x07, 0x01)));

        // The feature bits come from a little-endian 32-bit word. 0x00001200 sets both the
        // manual-zero and crank-length answers, while 0x00000200 sets only manual zero.
        CyclingPowerFeaturePacket all = (CyclingPowerFeaturePacket) Packet.createPacket(10853, bytes(0x00, 0x12, 0x00, 0x00));
        assertTrue(all.isManualZeroSupported());
        assertTrue(all.isCrankLengthSupported());
        CyclingPowerFeaturePacket zeroOnly = (CyclingPowerFeaturePacket) Packet.createPacket(10853, bytes(0x00, 0x02, 0x00, 0x00));
        assertTrue(zeroOnly.isManualZeroSupported());
        assertFalse(zeroOnly.isCrankLengthSupported());
    }

    @Test
    public void transferCharacteristicSplitsActivityFromDisplay() {
        // On this characteristic a first byte 0x04 gives an InitTransferPacket whose 0x01 reads as
        // success. 0xFE gives a TxcpPacket, and the unmatched 0x09 gives null.
        InitTransferPacket display = (InitTransferPacket) Packet.createPacket(57351, bytes(0x04, 0x01));
        assertTrue(display.isSuccess());
        Packet activity = Packet.createPacket(57351, bytes(0xFE, 0xFC, 0x01));
        assertTrue(activity instanceof TxcpPacket);
        assertNull(Packet.createPacket(57351, bytes(0x09, 0x01)));
    }

    @Test
    public void nothingIsMadeOfEmptySkippedUnknownOrShortData() {
        // Empty data, characteristics the factory skips or does not know, and data too short for
        // its flags all give null rather than an exception.
        assertNull(Packet.createPacket(10777, new byte[0]));
        assertNull(Packet.createPacket(10904, bytes(1, 2)));
        assertNull(Packet.createPacket(0, bytes(1)));
        assertNull(Packet.createPacket(4621, bytes(1)));
        assertNull(Packet.createPacket(10851, bytes(0, 0, 0, 0)));
        assertNull(Packet.createPacket(12345, bytes(1)));
        // Wheel data announced but cut short.
        assertNull(Packet.createPacket(10843, bytes(0x01, 0x01, 0x00)));
        // The per-thread decoder starts afresh after a failure.
        assertEquals(40, ((BatteryLevelPacket) Packet.createPacket(10777, bytes(40))).getPercent());
    }

    @Test
    public void powerMeasurementDecoderFollowsTheCaller() {
        // Wheel and crank revolutions present: 200 W, wheel revs 10 at 2048, crank revs 3 at 1024.
        byte[] data = bytes(0x30, 0x00, 0xC8, 0x00, 10, 0, 0, 0, 0x00, 0x08, 3, 0, 0x00, 0x04);
        // Flags 0x0030 announce wheel and crank data after the 16-bit power 0x00C8 = 200. Passing
        // true builds the crank view with type 105, and false builds the wheel view with type 106
        // from the same bytes.
        CpmmPacket crank = Packet.createCpmmPacket(data, true);
        assertEquals(105, crank.getType());
        assertEquals(200.0, crank.getPower(), 1e-9);
        assertEquals(3, ((CrankPacket) crank).getCrankRevs());
        assertEquals(1024, ((CrankPacket) crank).getLastCrankEventTime());
        CpmmPacket wheel = Packet.createCpmmPacket(data, false);
        assertEquals(106, wheel.getType());
        assertEquals(10, ((WheelPacket) wheel).getWheelRevs());
        assertEquals(2048, ((WheelPacket) wheel).getLastWheelEventTime());
        // Empty data, or data that stops after the flags, gives null for either view.
        assertNull(Packet.createCpmmPacket(new byte[0], true));
        assertNull(Packet.createCpmmPacket(bytes(0x30, 0x00), false));
    }
}
