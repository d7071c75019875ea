package sensor;

import app.status.ResultPredicate;

/**
 * What a head unit knows of one sensor: its id, whether it is paired and whether it is active.
 * It holds for the helper while either is true.
 */
public class SensorStatus implements ResultPredicate {

    private final int blobId;
    private final boolean paired;
    private final boolean active;

    public SensorStatus(int blobId, boolean paired, boolean active) {
        this.blobId = blobId;
        this.paired = paired;
        this.active = active;
    }

    public int getBlobId() {
        return blobId;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean check() {
        return paired || active;
    }

    @Override
    public String toString() {
        return "SensorStatus [id=" + blobId + (paired ? " paired" : "") + (active ? " active" : "") + "]";
    }
}
