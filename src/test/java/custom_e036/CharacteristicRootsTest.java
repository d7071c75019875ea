/*
 * Feeds replies on custom characteristics from 0xE005 to 0xE03B into Packet.createPacket and
 * checks the class, type code and fields of each result. The leading bytes of a reply choose the
 * packet, and multi-byte values are read little-endian. An unknown leading byte, or a reply cut
 * short, gives null.
 */
package custom_e036;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.packets.ConnectionPacket;
import app.sample.MamSample;
import atcp.GetTiltLimitsPacket;
import atcp.TiltLimitsAvailablePacket;
import atcp.TiltLimitsChangedPacket;
import com.ralrevio.connector.packets.Packet;
import custom_e009.CustomE009Packet;
import filepackets.StartTransferPacket;
import kickrbike.BikeConfigResponsePacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import workout.WorkoutStatusCodec;
import wsdp.ClmDataPacket;

/**
 * Each custom characteristic's root decodes a reply into the packet type its helper handles
 * (the case labels of WccpHelper, CpmControlHelper, MamHelper, WorkoutHelper, NotifHelper,
 * SensorHelper, FitHelper, DfuWorkerGen4, BFileHelper, KickrBikeHelper and
 * WahooSensorDiagnosticHelper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CharacteristicRootsTest {

    /**
     * Builds the byte array from ints so replies can list values such as 0xFE without casts, then
     * decodes it on the given characteristic.
     */
    private static Packet decode(int characteristic, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return Packet.createPacket(characteristic, data);
    }

    @Test
    public void repliesDecodeToTheTypesTheirHelpersHandle() {
        // Two bytes give a packet of type 52 whose 1 reads as success.
        ConnectionPacket trainer = (ConnectionPacket) decode(0xE005, 52, 1);
        assertEquals(52, trainer.getType());
        assertTrue(trainer.isSuccess());

        // Result 1 maps to SUCCESS, and the last byte becomes the connection id 7.
        CustomE009Packet watch = (CustomE009Packet) decode(0xE009, 1, 1, 7);
        assertEquals(96, watch.getType());
        assertEquals(CustomE009Packet.Result.SUCCESS, watch.getResult());
        assertEquals(7, watch.getConnectionId());

        // The counter 1024 is 0x0400, the little-endian pair 0x00, 0x04, and the motion count is
        // the 5 near the end.
        MamSample sample = (MamSample) decode(0xE010, 0, 0, 4, 1, 0, 2, 0, 3, 0, 5, 20);
        assertEquals(102, sample.getType());
        assertEquals(1024, sample.getCounter());
        assertEquals(5, sample.getMotionCount());

        // The workout id 0x1234 comes from the little-endian pair 0x34, 0x12.
        WorkoutStatusCodec.GetWorkoutStatusRsp workout = (WorkoutStatusCodec.GetWorkoutStatusRsp) decode(0xE01C, 1, 2, 0x34, 0x12);
        assertEquals(157, workout.getType());
        assertEquals(0x1234, workout.getWorkoutId());

        // These four only check that a packet of the expected type is built.
        assertEquals(163, decode(0xE022, 1, 3, 0).getType());
        assertEquals(171, decode(0xE023, 1, 9, 1).getType());
        assertEquals(214, decode(0xE027, 1, 0, 4).getType());
        assertEquals(21, decode(0xE030, 0x10, 4, 1).getType());

        // Result code 2 maps to OFFSET_AT_END, and the blob id is 5.
        StartTransferPacket.StartTransferRsp start = (StartTransferPacket.StartTransferRsp) decode(0xE036, 3, 5, 1, 0, 2);
        assertEquals(225, start.getType());
        assertEquals(5, start.getBlobRsp().getId());
        assertEquals(StartTransferPacket.Result.OFFSET_AT_END, start.getResult());

        BikeConfigResponsePacket bike = (BikeConfigResponsePacket) decode(0xE039, 1, 1, 0, 2);
        assertEquals(307, bike.getType());
        assertEquals(2, bike.getBrakeLocation());

        ClmDataPacket diagnostic = (ClmDataPacket) decode(0xE03B, 1, 9, 8);
        assertEquals(317, diagnostic.getType());
        // The payload is the bytes after the leading one, 9 and 8.
        assertArrayEquals(new byte[]{9, 8}, diagnostic.getPayload());
    }

    @Test
    public void tiltLimitsComeInHundredthsLikeTheTilt() {
        // -5.00 and 15.00: a limits reply, then the limits changed and available events
        GetTiltLimitsPacket reply = (GetTiltLimitsPacket) decode(0xE037, 0xFE, 0x69, 1, 0x0C, 0xFE, 0xDC, 0x05);
        // 0x0C, 0xFE read as signed 16-bit give -500, and 0xDC, 0x05 give 1500; dividing by 100
        // yields -5 and 15.
        assertEquals(-5.0, reply.getMinTilt(), 1e-9);
        assertEquals(15.0, reply.getMaxTilt(), 1e-9);
        // The two events carry the same limit pair right after their two leading bytes, with no
        // third byte like the 1 in the reply.
        TiltLimitsChangedPacket changed = (TiltLimitsChangedPacket) decode(0xE037, 0xFD, 0x35, 0x0C, 0xFE, 0xDC, 0x05);
        assertEquals(-5.0, changed.getMinTilt(), 1e-9);
        assertEquals(15.0, changed.getMaxTilt(), 1e-9);
        TiltLimitsAvailablePacket available = (TiltLimitsAvailablePacket) decode(0xE037, 0xFD, 0x36, 0x0C, 0xFE, 0xDC, 0x05);
        assertEquals(-5.0, available.getMinTilt(), 1e-9);
        assertEquals(15.0, available.getMaxTilt(), 1e-9);
    }

    @Test
    public void unknownOpcodesAndShortRepliesGiveNoPacket() {
        // 0x42 matches no reply, and 3, 5 stops before the fields the start reply above had. 0x10,
        // 4 lacks the third byte that the earlier 0xE030 reply carried.
        assertNull(decode(0xE036, 0x42));
        assertNull(decode(0xE036, 3, 5));
        assertNull(decode(0xE005, 0x99, 1));
        assertNull(decode(0xE009, 0x99));
        assertNull(decode(0xE030, 0x10, 4));
    }
}
