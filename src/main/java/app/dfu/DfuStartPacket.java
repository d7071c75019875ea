package app.dfu;

/**
 * DFU Control Point Response packet requesting Sensor transition to DFU_START state.
 * <br>OpCode 0x01
 */
public class DfuStartPacket extends DfuPacket {

    /**
     * data needs at least two bytes, because DfuPacket reads the response code from data[1].
     */
    public DfuStartPacket(byte [] data) {
        super(11, data);
    }

    /**
     * Must match the case in DfuPacket.parse that builds this class.
     */
    public static byte getOpCode() {
        return 0x01;
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }
}
