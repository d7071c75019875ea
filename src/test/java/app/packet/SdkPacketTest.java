/*
 * Decodes byte arrays the way sensors send them and checks the values each decoded packet reports.
 * Packet.createPacket picks the decoder from its first argument and the packet from the opcode
 * byte, and returns null for an opcode it does not know. Trainer pages go through a separate
 * decoder that reads from a Decoder. Each case traces a few bytes to the converted value, such as
 * speed, energy, power, fan speed or date.
 */
package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.capability.CrankOrWheel;
import app.crux.fecpackets.FecStatusPacket;
import app.crux.fecpackets.SpinDownResultPacket;
import app.melraren.DatePacket;
import app.packet.field.DataField;
import app.packet.headwind.ConfigurationReportPacket;
import app.packet.headwind.FanSpeedReportPacket;
import app.packet.headwind.FanSpeedSetPacket;
import app.packet.headwind.StatusPacket;
import app.time.TimeUtils;
import app.units.Energy;
import app.units.Power;
import app.units.LinearSpeed;
import app.wifi.WifiStatusPacket.WifiStatusRsp;
import packet.gcudcp.SupportedWorkoutPacket;
import packets.fec.FecPacketDecoder;

/**
 * The SDK's own packets, decoded from the bytes a sensor sends, the way the connection hands
 * them over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkPacketTest {

    /**
     * Takes ints so bytes above 0x7F can be written unsigned; the cast keeps the low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void fitnessEquipmentMeasurementReadsTheFieldsItsFlagsAnnounce() {
        // Flag byte 0: bytes 1 and 2 follow, started, elapsed time; byte 1: speed; byte 2: energy, power.
        MeasurementPacket p = (MeasurementPacket) Packet.createPacket(57373,
                bytes(0x53, 0x08, 0x12, 90, 0, 0xF6, 0x09, 12, 0, 0xFA, 0));
        assertTrue(p.isStarted());
        assertFalse(p.isStopped());
        // Traced after the three flag bytes: 90 0 is an elapsed time of 90 s, or 90000 ms, and F6
        // 09 is 2550 hundredths, or 25.5 kph. Next, 12 0 is 12 kcal, which is 12 × 4184 J, and FA
        // 00 is 250 W. Heart rate is not announced, so it reads as null.
        assertEquals(90000, ((TimeUtils) p.getValue(DataField.ELAPSED_WORKOUT_TIME)).getMs());
        assertEquals(25.5, ((LinearSpeed) p.getValue(DataField.SPEED)).getKph(), 1e-9);
        assertEquals(12 * 4184.0, ((Energy) p.getValue(DataField.ENERGY)).getJoules(), 1e-9);
        assertEquals(250, ((Power) p.getValue(DataField.POWER)).getWatts(), 0);
        assertNull(p.getValue(DataField.HEARTRATE_BPM));
    }

    @Test
    public void powerMeasurementReadsItsFieldsInOrder() {
        // Balance (left), crank torque, wheel and crank revolutions, energy.
        BikeDataPacket p = Packet.createCpmmPacket(bytes(0x3F, 0x08, 0xFA, 0, 100, 64, 0,
                0xE8, 0x03, 0, 0, 0, 0x08, 0x2C, 0x01, 0, 0x04, 12, 0), true);
        // Traced after flags 3F 08: FA 00 is 250 W, balance 100 is 50 % and torque is 64. Wheel
        // revolutions E8 03 00 00 are 1000 with event time 00 08 = 2048. Crank revolutions 2C 01
        // are 300 with time 00 04 = 1024, and energy is 12.
        assertEquals(250, p.getPower(), 0);
        assertEquals(50f, p.getPedalPowerBalance(), 0);
        assertTrue(p.hasPowerContribution());
        assertEquals(64, p.getCumulativeTorque());
        assertEquals(CrankOrWheel.CRANK, p.getTorqueSource());
        assertEquals(1000, p.getWheelRevs());
        assertEquals(2048, p.getWheelEventTime());
        assertEquals(300, p.getCrankRevs());
        assertEquals(1024, p.getCrankEventTime());
        assertFalse(p.hasExtremeForces());
        assertEquals(12, p.getCumulativeEnergy());
    }

    @Test
    public void fanAnswersAndStatus() {
        // Status opcode 01 carries a fan speed of 60 % and mode 2.
        StatusPacket status = (StatusPacket) Packet.createPacket(57400, bytes(0x01, 60, 2));
        assertEquals(60.0, status.getFanSpeedPercent(), 0);
        assertEquals(2, (int) status.getMode());
        // Report opcode 05 with result 01 succeeds and carries 75 %. Set opcode 06 with result 02
        // fails and carries no speed.
        FanSpeedReportPacket speed = (FanSpeedReportPacket) Packet.createPacket(57400, bytes(0x05, 0x01, 75));
        assertTrue(speed.isSuccess());
        assertEquals(75.0, speed.getFanSpeedPercent(), 0);
        FanSpeedSetPacket refused = (FanSpeedSetPacket) Packet.createPacket(57400, bytes(0x06, 0x02));
        assertFalse(refused.isSuccess());
        assertNull(refused.getFanSpeedPercent());
        // The configuration report has type 277, and its sixth value is the last byte.
        ConfigurationReportPacket config = (ConfigurationReportPacket) Packet.createPacket(57400,
                bytes(ConfigurationReportPacket.OPCODE_GET_CONFIGURATION, 0x01, 1, 2, 3, 4, 5, 6));
        assertEquals(277, config.getType());
        assertEquals(6, (int) config.getValue6());
        // Opcode 09 is unknown here, so no packet is built.
        assertNull(Packet.createPacket(57400, bytes(0x09, 0x01)));
    }

    @Test
    public void wifiStatusAnswer() {
        // Opcode 4 gives the status answer, type 148. Byte 01 means enabled, and the last byte is
        // the connection state.
        WifiStatusRsp rsp = (WifiStatusRsp) Packet.createPacket(57368, bytes(4, 0x01, 2));
        assertEquals(148, rsp.getType());
        assertTrue(rsp.isWifiEnabled());
        assertEquals(2, rsp.getConnectionState());
        assertFalse(((WifiStatusRsp) Packet.createPacket(57368, bytes(4, 0x00, 0))).isWifiEnabled());
        // Opcode 12 and a lone 0x63 both give null.
        assertNull(Packet.createPacket(57368, bytes(12, 0)));
        assertNull(Packet.createPacket(57368, bytes(0x63)));
    }

    @Test
    public void displayDateIsSetAndItsAnswerRead() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(1709294400000L);
        byte[] set = DatePacket.buildSetDate(cal);
        // The set-date packet starts with its opcode. Bytes 2 to 5 hold, little-endian, the
        // seconds between the calendar time and the offset the test subtracts.
        long seconds = (1709294400000L - 978307200000L) / 1000;
        assertEquals(ControlPointPacket.Opcode.SET_DATE.getValue(), set[0]);
        assertEquals(seconds, (set[2] & 0xFF) | (set[3] & 0xFF) << 8 | (set[4] & 0xFF) << 16 | (long) (set[5] & 0xFF) << 24);

        // The display answers with the opcode, its result and the date it now holds.
        byte[] answer = new byte[11];
        // The answer echoes the opcode, adds result 01, then copies bytes 1 to 9 of the request,
        // so it decodes back to the original milliseconds.
        answer[0] = set[0];
        answer[1] = 0x01;
        System.arraycopy(set, 1, answer, 2, 9);
        DatePacket date = (DatePacket) Packet.createPacket(57350, answer);
        assertEquals(77, date.getType());
        assertTrue(date.isSuccess());
        assertTrue(date.toString(), date.toString().contains("time=1709294400000,"));
        // Result 04 is not success, and an unknown opcode 7F gives null.
        assertFalse(((DatePacket) Packet.createPacket(57350, bytes(set[0], 0x04))).isSuccess());
        assertNull(Packet.createPacket(57350, bytes(0x7F, 0x01)));
    }

    @Test
    public void supportedWorkoutsAreTheBitsSetInTheAnswer() {
        // The last byte, 0x05, has bits 0 and 2 set, so the supported workout ids are 0 and 2.
        SupportedWorkoutPacket p = (SupportedWorkoutPacket) Packet.createPacket(57380, bytes(0xFE, 0x0b, 0x01, 7, 0, 0x05));
        assertEquals(List.of(0, 2), p.getSupportedWorkoutIds());
    }

    @Test
    public void trainerPagesGeneralDataAndCalibration() {
        // General data page 16 gives 40 elapsed ticks and a distance of 100. Speed bytes 8D 20 are
        // 8333, read as 8.333.
        FecStatusPacket general = (FecStatusPacket) FecPacketDecoder.decode(
                new Decoder(bytes(16, 25, 40, 100, 0x8D, 0x20, 0xFF, 0)));
        assertTrue(general.getCapabilities().isTrainerSupported());
        assertEquals(40, general.getElapsedTicks());
        assertEquals(100, general.getDistanceCounter());
        assertEquals(8.333, general.getSpeed(), 1e-9);
        // A speed of FF FF reads as null.
        assertNull(((FecStatusPacket) FecPacketDecoder.decode(
                new Decoder(bytes(16, 19, 0, 0, 0xFF, 0xFF, 0xFF, 0)))).getSpeed());

        SpinDownResultPacket spinDown = (SpinDownResultPacket) FecPacketDecoder.decode(
                new Decoder(bytes(1, 0x80, 0xFF, 90, 0xFF, 0xFF, 0xE8, 0x03)));
        assertTrue(spinDown.isSuccess());
        assertEquals(20.0, spinDown.getTemperature(), 0);
        assertNull(spinDown.getOffset());
        assertEquals(1000, (int) spinDown.getTime());
        // Page 99 is unknown, so the decoder returns null.
        assertNull(FecPacketDecoder.decode(new Decoder(bytes(99, 0, 0, 0, 0, 0, 0, 0))));
    }
}
