/*
 * Decodes the network-name response: one unsigned byte id followed by a string read by the
 * Decoder, wrapped in WifiNetworkNameRsp with packet type 151. Any exception during reading is
 * logged and turned into null.
 */
package app.wifi;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class WifiNetworkNamePacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BWifiNetworkNamePacket");

    /** Name response. */
    public static class WifiNetworkNameRsp extends WifiNetworkNamePacket {

        private final int id;
        private final String ssid;

        /**
         * Constuctor.
         * @param id the network id
         * @param ssid the network name.
         */
        public WifiNetworkNameRsp(int id, String ssid) {
            super();
            this.id = id;
            this.ssid = ssid;
        }

        /**
         * Query the id.
         *
         * @return the network id.
         */
        public int getId() {
            return id;
        }

        /**
         * Query the SSID.
         *
         * @return the SSID.
         */
        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id + ", ssid=" + ssid + "]";
        }
    }

    /** Parse the rsp. */
    public static WifiNetworkNamePacket decodeRsp(Decoder decoder) {
        try {
            final int id = decoder.readUnsignedByte();
            final String ssid = decoder.readString();
            // The id is stored as read, from 0 to 255, with no further check.
            return new WifiNetworkNameRsp(id, ssid);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            // WifiPacket.decode returns this null unchanged, so a failed read looks like any other
            // undecodable packet.
            return null;
        }
    }

    /**
     * Constructor.
     */
    private WifiNetworkNamePacket() {
        // The constructor is private, so only nested classes such as WifiNetworkNameRsp can extend
        // this, and each one carries packet type 151.
        super(151);
    }
}
