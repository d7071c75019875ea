package crank;

import app.capability.ManualZeroData;
import powercontrol.CyclingPowerControlPointPacket;

/**
 * The answer to an offset compensation (manual zero) request, with the offset found.
 */
public class ManualZeroMessage extends CyclingPowerControlPointPacket implements ManualZeroData {

    private final int offset;

    public ManualZeroMessage(int result, int offset) {
        super(91, result);
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "ManualZeroMessage [success=" + isSuccess() + " offset=" + offset + "]";
    }
}
