package app.dfu;

/**
 * DFU Control Point Response packet to Initialise DFU parameters
 * <br>OpCode 0x02
 */
public class DfuInitParamsPacket extends DfuPacket {

    /**
     * data needs at least two bytes, because DfuPacket reads the response code from data[1].
     */
    public DfuInitParamsPacket(byte [] data) {
        super(8, data);
    }

    /**
     * Must match the case in DfuPacket.parse that builds this class.
     */
    public static byte getOpCode() {
        return 0x02;
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }
}
