package app.dfu;

import app.codec.ByteUtils;

/**
 * DFU Control Point Response packet to report the size of the firmware image received by the
 * sensor.
 * <br>OpCode 0x07
 */
public class DfuReportReceivedSizePacket extends DfuPacket {

    private final long reportedImageSize;

    public DfuReportReceivedSizePacket(byte [] data) {
        super(10, data);
        // extract the image size
        if (this.isSuccess()) {
            this.reportedImageSize = ByteUtils.toUnsignedInt32(data[2], data[3], data[4], data[5]);
        } else {
            // -1 marks that no size was reported.
            this.reportedImageSize = -1;
        }
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [" +
                "mReportedImageSize=" + reportedImageSize +
                ", getRspCode()=" + getRspCode() +
                "]";
    }
}
