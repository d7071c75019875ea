package app.wifi;

import app.log.TagLogger;
import app.status.WifiConnectResult;
import com.ralrevio.common.codecs.Decoder;

/**
 * Connect wifi packet.
 */
public abstract class ConnectWifiCodec {

    private static final TagLogger LOG = new TagLogger("BConnectWifiPacket");

    /**
     * Packet type 149. It is built only by decode, which rejects unknown codes, so result is never
     * null.
     */
    public static class ConnectWifiRsp extends WifiPacket {

        private final int wifiId;
        private final int extraId;
        private final WifiConnectResult result;

        /**
         * Query the result of the connect operation.
         *
         * @return the result code.
         */
        public WifiConnectResult getResult() {
            return result;
        }

        /**
         * Query the wifi network id.
         *
         * @return the network id.
         */
        public int getWifiId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }

        /**
         * Constructor.
         *
         * @param result the status of the connect operation
         */
        private ConnectWifiRsp(int wifiId, int extraId, WifiConnectResult result) {
            super(149);
            this.wifiId = wifiId;
            this.extraId = extraId;
            this.result = result;
        }
    }

    /**
     * Decode the bytes as a connect response.
     *
     * @param decoder the decoder.
     * @return the response or null if the decode fails.
     */
    public static ConnectWifiRsp decode(Decoder decoder) {
        try {
            // Wire order is network id, extra id, then result code, one unsigned byte each.
            final int wifiId = decoder.readUnsignedByte();

            final int extraId = decoder.readUnsignedByte();

            final int resultCode  = decoder.readUnsignedByte();

            final WifiConnectResult result = WifiConnectResult.fromCode(resultCode);

            // An unknown result code rejects the response.
            if (result == null) {
                LOG.error("decodeRsp invalid connectResultCode", resultCode);
                return null;
            }

            return new ConnectWifiRsp(wifiId, extraId, result);
        } catch (Exception e) {
            // Any exception while reading is logged and gives null instead of propagating.
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
