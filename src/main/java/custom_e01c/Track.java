/*
 * Turns one notification into a packet object. decode consumes the leading opcode byte, then the
 * chosen workout codec constructor reads the rest from the same decoder, so each constructor
 * starts just past the opcode. Opcodes 1 to 13 each map to one class. Any other value is logged
 * and yields null, so callers must handle a null result. Nothing is kept between calls.
 */
package custom_e01c;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import workout.DeletionsCodec;
import workout.DisplayValuesCodec;
import workout.RemoteCmdCodec;
import workout.RemoteCmdEventPacket;
import workout.SamplesCodec;
import workout.StopTransferCodec;
import workout.TransferStartCodec;
import workout.WorkoutDataV1Codec;
import workout.WorkoutDataV2Codec;
import workout.WorkoutStatusCodec;

/**
 * Root of the head unit's workout characteristic (0xE01C), by opcode.
 */
public final class Track {

    /**
     * Private so the class is never instantiated; decode is the only entry point.
     */
    private Track() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        // Read unsigned, so the value is 0 to 255; a byte of 0xFF becomes 255 and falls to the
        // default case.
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 1:
                return new WorkoutStatusCodec.GetWorkoutStatusRsp(decoder);
            case 2:
                return new WorkoutStatusCodec.SetWorkoutStatusRsp(decoder);
            case 3:
                return new WorkoutDataV1Codec.WorkoutDataV1Packet(decoder);
            case 4:
                return new WorkoutDataV2Codec.WorkoutDataV2Packet(decoder);
            case 5:
                return new WorkoutDataV2Codec.WorkoutDataV2Rsp(decoder);
            case 6:
                return new TransferStartCodec.TransferStartRsp(decoder);
            case 7:
                return new SamplesCodec.SamplesPacket(decoder);
            case 8:
                return new StopTransferCodec.StopTransferRsp(decoder);
            case 9:
                return new RemoteCmdEventPacket(decoder);
            case 10:
                return new RemoteCmdCodec.RemoteCmdPacket(decoder);
            case 11:
                return new DeletionsCodec.DeletionsPacket(decoder);
            case 12:
                return new DeletionsCodec.DeletionsAck(decoder);
            case 13:
                return new DisplayValuesCodec.DisplayValuesPacket(decoder);
            // Covers 0 and 14 to 255; the bytes after the opcode stay unread and the caller gets
            // null.
            default:
                LogHelper.error2("Track", "decode unknown opcode", opcode);
                return null;
        }
    }
}
