package app.wifi;

import app.log.TagLogger;
import app.status.ScanOutcome;
import com.ralrevio.common.codecs.Decoder;

/**
 * Forget wifi packet.
 */
public abstract class ForgetWifiPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BForgetWifiPacket");

    /**
     * The network id lives in the base so ForgetWifiRsp inherits it. All subclasses share packet
     * type 150.
     */
    private final int wifiNetworkId;

    /**
     * Forget wifi
     *
     * @param wifiNetworkId the network id
     */
    protected ForgetWifiPacket(int wifiNetworkId) {
        super(150);
        this.wifiNetworkId = wifiNetworkId;
    }

    /**
     * Get the wifi id of the request
     *
     * @return the network id.
     * */
    public int getWifiNetworkId() {
        return this.wifiNetworkId;
    }

    /**
     * Creates the forget wifi response.
     *
     * @param decoder the bytes to parse.
     * @return the response or null.
     */
    public static ForgetWifiRsp decodeRsp(Decoder decoder) {

        try {
            // Wire order is the network id byte, then the result code byte.
            final int wifiNetworkId = decoder.readUnsignedByte();

            final int resultCode = decoder.readUnsignedByte();
            final ScanOutcome result = ScanOutcome.fromCode(resultCode);

            // An unknown result code rejects the whole response. Exceptions while reading also
            // give null.
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new ForgetWifiRsp(wifiNetworkId, result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only decodeRsp creates this, after rejecting unknown codes, so result is never null.
     */
    public static class ForgetWifiRsp extends ForgetWifiPacket {

        private final ScanOutcome result;

        /**
         * Query the result code.
         *
         * @return the code.
         */
        public ScanOutcome getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result=" + result + "]";
        }

        /**
         * Constructor.
         *
         * @param result the status of the forget operation
         */
        private ForgetWifiRsp(int wifiNetworkId, ScanOutcome result) {
            super(wifiNetworkId);
            this.result = result;
        }
    }
}
