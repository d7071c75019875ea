package app.dfu;

/**
 * DFU Control Point Response packet requesting Sensor to receive new firmware.
 * <br>OpCode 0x03
 */
public class DfuReceiveFirmwarePacket extends DfuPacket {

    /**
     * data needs at least two bytes, because DfuPacket reads the response code from data[1].
     */
    public DfuReceiveFirmwarePacket(byte [] data) {
        super(9, data);
    }

    /**
     * Must match the case in DfuPacket.parse that builds this class.
     */
    public static byte getOpCode() {
        return 0x03;
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }
}
