/*
 * Immutable packet carrying a change in one Crux data type, a value difference plus the elapsed
 * milliseconds, offered to cadence code as a CadenceSnapshot.
 */
package qualafen;

import app.capability.CadenceSensor;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxDeltaPacket extends Packet implements CadenceSensor.CadenceSnapshot {

    private final CruxDataType dataType;
    private final long         deltaMs;
    private final double       deltaValue;

    public CruxDeltaPacket(CruxDataType dataType, long uptime, long deltaMs, double deltaValue) {
        // Every delta packet hands the same fixed code 284 to Packet, together with the caller's
        // uptime.
        super(284, uptime);
        this.dataType = dataType;
        this.deltaMs = deltaMs;
        this.deltaValue = deltaValue;
    }

    @Override
    public CruxDataType getDataType() {
        return dataType;
    }
    
    @Override
    public String toString() {
        // deltaMs is shown here but has no getter.
        return "CruxDeltaPacket [" + dataType + " deltaMs = " + deltaMs + " deltaValue = " + deltaValue + "]";
    }

    @Override
    public double getDeltaValue() {
        return deltaValue;
    }

	
}
