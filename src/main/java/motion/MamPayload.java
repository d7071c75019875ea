package motion;

import app.capability.Orientation;

/**
 * The counting values of a motion analysis packet: time moving, and time with the sensor in the
 * correct and in an incorrect position, each a 16-bit rolling counter that may be absent.
 */
public class MamPayload {

    private final Integer movingTime;
    private final Integer correctPos;
    private final Integer incorrectPos;
    private final Orientation orientation;

    public MamPayload(Integer movingTime, Integer correctPos, Integer incorrectPos, Orientation orientation) {
        this.movingTime = movingTime;
        this.correctPos = correctPos;
        this.incorrectPos = incorrectPos;
        this.orientation = orientation;
    }

    public boolean hasMovingTime() {
        return movingTime != null;
    }

    public int movingTimeValue() {
        return movingTime;
    }

    public boolean hasCorrectPos() {
        return correctPos != null;
    }

    public int correctPosValue() {
        return correctPos;
    }

    public boolean hasIncorrectPos() {
        return incorrectPos != null;
    }

    public int incorrectPosValue() {
        return incorrectPos;
    }

    public Orientation orientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "MamPayload [moving=" + movingTime + " correct=" + correctPos + " incorrect=" + incorrectPos + " "
                + orientation + "]";
    }
}
