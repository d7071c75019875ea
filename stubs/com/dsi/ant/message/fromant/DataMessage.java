/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/** A data message: the channel number, 8 payload bytes, then optional extended data. */
public class DataMessage {

    private final byte[] content;

    public DataMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(content, 1, 9);
    }

    /** The payload in hex. */
    public String h() {
        StringBuilder sb = new StringBuilder();
        for (byte b : getPayload()) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Whether extended data follows the payload. */
    public boolean l() {
        return content.length > 9 && content[9] != 0;
    }

    /** The extended data, or null. */
    public ExtendedData j() {
        return l() ? new ExtendedData(Arrays.copyOfRange(content, 9, content.length)) : null;
    }
}
