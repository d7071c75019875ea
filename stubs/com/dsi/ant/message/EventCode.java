/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

/** Channel event codes of the ANT protocol. */
public enum EventCode {
    RX_SEARCH_TIMEOUT(0x01),
    RX_FAIL(0x02),
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    UNKNOWN(-1);

    private final int code;

    EventCode(int code) {
        this.code = code;
    }

    public static EventCode fromCode(int code) {
        for (EventCode eventCode : values()) {
            if (eventCode.code == code) return eventCode;
        }
        return UNKNOWN;
    }
}
