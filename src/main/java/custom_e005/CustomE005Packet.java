/*
 * Decodes replies from the trainer control point into packet objects and builds requests that
 * carry a scaled value. decode reads the opcode byte and picks a packet class by it. Most branches
 * then read the result byte and pass it, with any trailing values, to the packet's constructor;
 * others hand the decoder on so the packet class reads the rest itself. Subclasses call the
 * protected constructor with the decoder positioned on the result byte.
 */
package custom_e005;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.capability.ResistanceControl;
import app.packets.ConnectionPacket;
import app.packets.ErgModePacket;
import app.packets.ReadModePacket;
import app.packets.ResistanceModePacket;
import app.packets.ResistanceResponsePacket;
import app.packets.SetBikeTrainerPacket;
import app.packets.SimModePacket;
import app.packets.SpindownInfoPacket;
import app.packets.StandardModePacket;
import app.packets.WheelCircumferencePacket;
import app.packets.WindResistancePacket;
import app.packets.WindSpeedPacket;

/**
 * Root and base of the trainer control point (0xE005). A request is its opcode and parameters; a
 * reply repeats the opcode, then a result byte (1 success), then the values the opcode carries.
 * The opcode is also the reply's packet type.
 */
public abstract class CustomE005Packet extends Packet {

    private final boolean success;

    protected CustomE005Packet(int type, Decoder decoder) {
        super(type);
        // Reads exactly one byte, so a subclass must call this before reading its own values; any
        // result other than 1 counts as failure.
        success = decoder.readUnsignedByte() == 1;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Two bytes, least significant first, of value * 1000. */
    public static byte[] withThousandths(int opcode, double value) {
        // Rounds to the nearest thousandth. For 1.2345 the raw value is 1235 (0x04D3), giving the
        // bytes opcode, 0xD3, 0x04. Only the low 16 bits of raw are kept.
        int raw = (int) Math.round(value * 1000);
        return new byte[]{(byte) opcode, (byte) raw, (byte) (raw >> 8)};
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 49:
                // Opcode 49 skips its result byte without checking it, then reads a raw unsigned
                // short, a signed short in tenths and an unsigned short in thousandths.
                decoder.readUnsignedByte();
                return new SpindownInfoPacket(decoder.readUShort(), decoder.readShort() / 10f, decoder.readUShort() / 1000f);
            case 52:
                return new ConnectionPacket(readSuccess(decoder));
            case 53:
                return new packets.SetBrakeStrengthPacket(decoder);
            case 55: {
                boolean success = readSuccess(decoder);
                // The mode byte is read only on success; a failed reply gives a null mode.
                return new ReadModePacket(success, success ? ResistanceControl.ResistanceMode.fromCode(decoder.readUnsignedByte()) : null);
            }
            case 57:
                return new brareno.CalibrationStatusPacket(decoder);
            case 58: {
                boolean success = readSuccess(decoder);
                // optionalShort makes the echoed value null when fewer than two bytes remain,
                // whether the reply succeeded or failed.
                return new ErgModePacket(success, optionalShort(decoder));
            }
            case 59:
                return new SetBikeTrainerPacket(readSuccess(decoder));
            case 60: {
                boolean success = readSuccess(decoder);
                return new ResistanceModePacket(success, optionalShort(decoder));
            }
            case 61:
                return new ResistanceResponsePacket(readSuccess(decoder));
            case 62:
                return new SimModePacket(readSuccess(decoder));
            case 64: {
                boolean success = readSuccess(decoder);
                // The trailing byte is optional here too; when none is left, the value is null.
                return new StandardModePacket(success, decoder.getRemaining() > 0 ? decoder.readUnsignedByte() : null);
            }
            case 66:
                return new WheelCircumferencePacket(readSuccess(decoder));
            case 67:
                return new WindResistancePacket(readSuccess(decoder));
            case 68:
                return new WindSpeedPacket(readSuccess(decoder));
            case 70:
                return new packets.GetBrakeStrengthPacket(decoder);
            case 90:
                return new packets.DeviceInfoPacket(decoder);
            case 194:
                return new kickr.StartBrakeOnPacket(decoder);
            case 195:
                return new kickr.ReadBrakeModelStrengthPacket(decoder);
            case 196:
                return new kickrcfg.SetKickrFeaturePairResponsePacket(decoder);
            case 197:
                return new kickrcfg.GetKickrFeaturePairResponsePacket(decoder);
            // An unknown opcode is logged and returns null, leaving the remaining bytes unread, so
            // callers must handle null.
            default:
                LogHelper.error2("CustomE005Packet", "decode unknown opcode", opcode);
                return null;
        }
    }

    private static boolean readSuccess(Decoder decoder) {
        return decoder.readUnsignedByte() == 1;
    }

    /** The two-byte value a reply may echo, or null. */
    private static Integer optionalShort(Decoder decoder) {
        return decoder.getRemaining() >= 2 ? decoder.readUShort() : null;
    }
}
