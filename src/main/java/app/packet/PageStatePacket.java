package app.packet;

import com.ralrevio.connector.packets.Packet;

/**
 * What a display shows: the index of its page and which of its buttons are held, one bit a
 * button (bit 0 for button 0).
 */
public class PageStatePacket extends Packet {

    private final int pageIndex;

    private final int buttonBits;

    public PageStatePacket(int pageIndex, int buttonBits) {
        super(74);
        this.pageIndex = pageIndex;
        this.buttonBits = buttonBits;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isButtonPressed(int index) {
        return (buttonBits & (1 << index)) != 0;
    }

    @Override
    public String toString() {
        return "PageStatePacket [pageIndex=" + pageIndex + " buttons=" + Integer.toBinaryString(buttonBits) + "]";
    }
}
