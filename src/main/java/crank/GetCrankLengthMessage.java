package crank;

import powercontrol.CyclingPowerControlPointPacket;

/**
 * The answer to a crank length request, the length in 1/2 mm.
 */
public class GetCrankLengthMessage extends CyclingPowerControlPointPacket {

    private final int rawCrankLength;

    public GetCrankLengthMessage(int result, int rawCrankLength) {
        super(93, result);
        this.rawCrankLength = rawCrankLength;
    }

    public int getRawCrankLength() {
        return rawCrankLength;
    }
}
