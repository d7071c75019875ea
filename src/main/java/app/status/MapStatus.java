package app.status;

/**
 * The state of a bike computer's maps: when it was taken, how many map regions are critical,
 * the charge level, a hint on the position and, when known, the time the position became known.
 */
public class MapStatus {

    private final long timeStamp;

    private final int criticalCount;

    private final int chargeLevel;

    private final byte positionHint;

    private final Long currentPositionKnown;

    public MapStatus(long timeStamp, int criticalCount, int chargeLevel, byte positionHint, Long currentPositionKnown) {
        this.timeStamp = timeStamp;
        this.criticalCount = criticalCount;
        this.chargeLevel = chargeLevel;
        this.positionHint = positionHint;
        this.currentPositionKnown = currentPositionKnown;
    }

    @Override
    public String toString() {
        return "MapStatus [time=" + timeStamp + " critical=" + criticalCount + " charge=" + chargeLevel
                + " positionHint=" + positionHint + " positionKnown=" + currentPositionKnown + "]";
    }
}
