/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message.ipc;

/** The content bytes of one ANT message. */
public class AntMessageParcel {

    private final byte[] content;

    public AntMessageParcel(byte[] content) {
        this.content = content;
    }

    public byte[] getMessageContent() {
        return content;
    }
}
