package app.capability;

/**
 * The gear on one side of a bike: side 0 is the front (chainrings), 1 the rear (cassette); index
 * is the selected gear and count the number of gears on that side.
 */
public final class GearStatus {

    private final int side;

    private final int index;

    private final int count;

    public GearStatus(int side, int index, int count) {
        this.side = side;
        this.index = index;
        this.count = count;
    }

    public int getSide() {
        return side;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "GearStatus [side=" + side + " index=" + index + " count=" + count + "]";
    }
}
