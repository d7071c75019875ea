package app.packet;

import com.ralrevio.connector.packets.Packet;

import app.capability.GearStatus;

/**
 * The front and rear gears that a gear shifting system reports.
 */
public class GearSelectionPacket extends Packet {

    private final GearStatus front;

    private final GearStatus rear;

    public GearSelectionPacket(GearStatus front, GearStatus rear) {
        super(208);
        this.front = front;
        this.rear = rear;
    }

    /**
     * side 0 gives the front gear, 1 the rear one; either may be null when not reported.
     */
    public GearStatus getGear(int side) {
        return side == 0 ? front : side == 1 ? rear : null;
    }

    @Override
    public String toString() {
        return "GearSelectionPacket [front=" + front + " rear=" + rear + "]";
    }
}
