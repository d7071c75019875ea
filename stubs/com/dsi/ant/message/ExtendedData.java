/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

/**
 * Extended data that follows the 8 payload bytes of a flagged data message: the flag byte, then
 * the channel id (flag 0x80, 4 bytes) and the RSSI (flag 0x40, 3 bytes).
 */
public class ExtendedData {

    private final ChannelId channelId;
    private final Rssi rssi;

    /** @param ext the flag byte and the bytes after it */
    public ExtendedData(byte[] ext) {
        int flag = ext[0] & 0xFF;
        int index = 1;
        ChannelId id = null;
        if ((flag & 0x80) != 0 && ext.length >= index + 4) {
            id = new ChannelId((int) MessageUtils.k(ext, index, 2), ext[index + 2] & 0xFF, ext[index + 3] & 0xFF);
            index += 4;
        }
        Rssi r = null;
        if ((flag & 0x40) != 0 && ext.length >= index + 3) {
            r = new Rssi(ext[index] & 0xFF, ext[index + 1]);
        }
        channelId = id;
        rssi = r;
    }

    /** Channel id of the sender, or null when absent. */
    public ChannelId a() {
        return channelId;
    }

    public Rssi getRssi() {
        return rssi;
    }
}
