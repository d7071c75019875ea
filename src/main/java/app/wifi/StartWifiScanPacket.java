package app.wifi;

import app.log.TagLogger;
import app.status.SimpleResult;
import com.ralrevio.common.codecs.Decoder;

/**
 * Start Wifi Scan
 */
public abstract class StartWifiScanPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BStartWifiScanPacket");

    /**
     * Built only by decodeRsp, which rejects unknown codes, so every instance holds a non-null
     * result.
     */
    public static class StartWifiScanRsp extends StartWifiScanPacket {

        private final SimpleResult result;

        /**
         * Query the result.
         *
         * @return the result or null.
         */
        public SimpleResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartWifiScanPacket.Rsp [result=" + result + "]";
        }

        /**
         * Constructor.
         *
         * @param result the status of the scan operation
         */
        private StartWifiScanRsp(SimpleResult result) {
            this.result = result;
        }
    }

    /**
     * Creates a start scan rsp.
     *
     * @param decoder the bytes to parse.
     * @return the response or null.
     */
    public static StartWifiScanRsp decodeRsp(Decoder decoder) {
        try {
            // The body is a single result code byte. An unknown code or any read exception gives
            // null.
            final int resultCode = decoder.readUnsignedByte();
            final SimpleResult result = SimpleResult.fromCode(resultCode);

            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StartWifiScanRsp(result);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Private, so only the nested response can extend it. Every instance has packet type 145.
     */
    private StartWifiScanPacket() {
        super(145);
    }
}
