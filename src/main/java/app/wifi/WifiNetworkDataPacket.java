package app.wifi;

import app.log.TagLogger;
import app.status.WifiSecurity;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public abstract class WifiNetworkDataPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BWifiNetworkDataPacket");

    /**
     * Describes one network. bssid is kept by reference, so callers should not change the array
     * afterwards.
     */
    public static class WifiNetworkDataRsp extends WifiNetworkDataPacket {

        private final int id;
        private final boolean connected;
        private final boolean saved;
        private final boolean available;
        private final WifiSecurity securityType;
        private final byte[] bssid;
        private final int level;
        private final boolean authError;

        /**
         * Constructor.
         *
         * @param id the network id.
         * @param connected true if the network is connected.
         * @param saved true if the network is flagged as saved.
         * @param available true if the network is within range.
         * @param authError true if the network has an authentication error.
         * @param securityType the security of the network.
         * @param bssid the bssid which must be length 6 of bytes.
         * @param level the level of the network.
         */
        public WifiNetworkDataRsp(
                int id,
                boolean connected,
                boolean saved,
                boolean available,
                boolean authError,
                WifiSecurity securityType,
                byte[] bssid,
                int level)
        {
            super();
            // AssertionError is an Error, not an Exception, so decodeRsp checks the length first
            // instead of relying on its catch.
            if (bssid.length != 6) {
                throw new AssertionError("bssid must be length 6");
            }
            // Out-of-range ids are logged and stored as 0xFF rather than rejected.
            if (id < 0 || id > 0xFF) {
                LOG.error("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                id = 0xFF;
            }
            this.id = id;
            this.connected = connected;
            this.saved = saved;
            this.available = available;
            this.securityType = securityType;
            this.bssid = bssid;
            this.level = level;
            this.authError = authError;
        }

        /**
         * Query the id.
         *
         * @return the network id.
         */
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp [id=" + id + ", " +
                    "bssid=" + Arrays.toString(bssid) + ", "
                    + "isConnected=" + connected + ", isSaved=" + saved + ", isAvailable=" + available  + ", hasAuthError=" +
                    authError + ", securityType=" + securityType + ", level=" + level + "]";
        }
    }

    public static WifiNetworkDataPacket decodeRsp(Decoder decoder) {
        try {
            // The body is 9 bytes: flags, id, a 6-byte bssid, then level.
            final int flags = decoder.readUnsignedByte();
            final int id = decoder.readUnsignedByte();
            final byte[] bssid = decoder.readBytes(6);
            final int level = decoder.readUnsignedByte();

            // Flag bits are 0x01 connected, 0x02 saved, 0x04 available, 0x08 auth error, 0x10
            // protected and 0x20 WEP.
            final boolean connected = (flags & 0x01) > 0;
            final boolean saved = (flags & 0x02) > 0;
            final boolean available = (flags & 0x04) > 0;
            final boolean authError = (flags & 0x08) > 0;
            final boolean protectedNetwork = (flags & 0x10) > 0;
            final boolean isWepNetwork = (flags & 0x20) > 0;

            // 0x20 only counts when 0x10 is set. 0x31 gives a connected WEP network, 0x13 a
            // connected and saved WPA one, and 0x20 alone OPEN.
            final WifiSecurity securityType = protectedNetwork ? isWepNetwork ? WifiSecurity.WEP : WifiSecurity.WPA : WifiSecurity.OPEN;

            // Checked here so a short bssid returns null instead of throwing AssertionError from
            // the constructor.
            if (bssid.length != 6) {
                LOG.error("decodeRsp bssid must be length 6");
                return null;
            }
            return new WifiNetworkDataRsp(id, connected, saved, available, authError, securityType, bssid, level);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private WifiNetworkDataPacket() {
        super(147);
    }
}
