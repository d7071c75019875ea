package app.chunk;

import java.util.ArrayList;

/**
 * The packets one message is cut into, in sending order.
 */
public class PacketChunks extends ArrayList<byte[]> {
}
