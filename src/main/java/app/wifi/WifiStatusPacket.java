package app.wifi;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

/**
 * Wifi status: whether wifi is on, and the state of its connection.
 */
public abstract class WifiStatusPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BWifiStatusPacket");

    /**
     * A request is the opcode byte alone.
     */
    public static byte[] request() {
        return new byte[]{(byte) Opcode.WIFI_STATE.getCode()};
    }

    /**
     * The body is a flags byte (0x01: wifi enabled) and the connection state byte. Null when it
     * is too short.
     */
    public static WifiStatusRsp decodeRsp(Decoder decoder) {
        try {
            final int flags = decoder.readUnsignedByte();
            final int connectionState = decoder.readUnsignedByte();
            return new WifiStatusRsp((flags & 0x01) != 0, connectionState);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            return null;
        }
    }

    public static class WifiStatusRsp extends WifiStatusPacket {

        private final boolean wifiEnabled;

        private final int connectionState;

        private WifiStatusRsp(boolean wifiEnabled, int connectionState) {
            this.wifiEnabled = wifiEnabled;
            this.connectionState = connectionState;
        }

        public boolean isWifiEnabled() {
            return wifiEnabled;
        }

        public int getConnectionState() {
            return connectionState;
        }

        @Override
        public String toString() {
            return "BWifiStatusPacket.Rsp [wifiEnabled=" + wifiEnabled + ", connectionState=" + connectionState + "]";
        }
    }

    private WifiStatusPacket() {
        super(148);
    }
}
