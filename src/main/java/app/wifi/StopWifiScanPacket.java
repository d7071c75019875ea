package app.wifi;

import app.log.TagLogger;
import app.status.SuccessResult;
import com.ralrevio.common.codecs.Decoder;

/**
 * Stop wifi scan
 */
public abstract class StopWifiScanPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BStopWifiScanPacket");

    /**
     * Built only by decodeRsp, which rejects unknown codes, so every instance holds a non-null
     * result.
     */
    public static class StopWifiScanRsp extends StopWifiScanPacket {

        private final SuccessResult result;

        /**
         * Query the result.
         *
         * @return the result or null.
         */
        public SuccessResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStopWifiScanPacket.Rsp [result=" + result + "]";
        }

        /**
         * Constructor.
         *
         * @param result the status of the scan operation
         */
        private StopWifiScanRsp(SuccessResult result) {
            this.result = result;
        }
    }

    /**
     * Creates a stop scan rsp.
     *
     * @param decoder the bytes to parse.
     * @return the response or null.
     */
    public static StopWifiScanRsp decodeRsp(Decoder decoder) {

        try {
            // The body is a single result code byte. An unknown code or any read exception gives
            // null.
            final int resultCode = decoder.readUnsignedByte();
            final SuccessResult result = SuccessResult.fromCode(resultCode);

            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StopWifiScanRsp(result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Private, so only the nested response can extend it. Every instance has packet type 146.
     */
    private StopWifiScanPacket() {
        super(146);
    }
}
