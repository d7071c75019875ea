package crank;

import powercontrol.CyclingPowerControlPointPacket;

/**
 * The answer to a set crank length request.
 */
public class SetCrankLengthMessage extends CyclingPowerControlPointPacket {

    public SetCrankLengthMessage(int result) {
        super(92, result);
    }
}
