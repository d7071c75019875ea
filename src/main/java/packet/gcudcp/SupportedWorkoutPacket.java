/*
 * Reply to the supported-workouts command, carrying a 2-byte vendor value and one format byte
 * whose set bits name the workout ids.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.ArrayList;
import java.util.List;

public class SupportedWorkoutPacket extends ResponsePacket {

    private static final byte OP_CODE = 0x0b;

    protected SupportedWorkoutPacket(int responseCode, Decoder decoder) {
        super(PACK_TYPE, responseCode);
        this.vendor = decoder.readUShort();
        this.nextFormatByte = (byte) decoder.readUnsignedByte();
    }

    private static final int PACK_TYPE = 0xca;

    private final int vendor;

    private final byte nextFormatByte;

    public static byte getOpCode() {
        return OP_CODE;
    }

    public byte getNextFormatByte() {
        return nextFormatByte;
    }

    /**
     * Bit j of the format byte, lowest first, maps to id i * 8 + j. The outer loop runs once (i =
     * 0), so ids range from 0 to 7. For example, 0x05 has bits 0 and 2 set and gives [0, 2]. Sign
     * extension of a negative byte has no effect, because the mask keeps only the shifted low bit.
     */
    public List<Integer> getSupportedWorkoutIds() {
        List<Integer> supportedWorkoutIds = new ArrayList<>();
        for (Integer i = 0; i<1; i++) {
            final byte nextFormatByte = getNextFormatByte();
            for (Integer j = 0; j < 8; j++) {
                int bitI = (nextFormatByte >> j) & 1 ;
                if (bitI == 1) {
                    supportedWorkoutIds.add(i * 8 + j);
                }
            }
        }
        return supportedWorkoutIds;
    }

    public int getVendor() {
        return vendor;
    }

    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [vendor=" + vendor + ", nextFormatByte=" + nextFormatByte + "]";
    }

}
