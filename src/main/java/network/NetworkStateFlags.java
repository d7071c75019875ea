package network;

/**
 * The connection state byte a head unit reports for its wifi: bit 0 is set while it is connected
 * to a network.
 */
public final class NetworkStateFlags {

    private NetworkStateFlags() {
    }

    public static boolean isConnected(int state) {
        return (state & 0x01) != 0;
    }
}
