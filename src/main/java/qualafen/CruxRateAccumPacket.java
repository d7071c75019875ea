/*
 * Immutable packet pairing two Crux data types with their values and a duration in milliseconds,
 * offered to cadence code as a CadenceFullReading. Each value belongs to the type in the same
 * position: first value with first type, second value with second type.
 */
package qualafen;

import app.capability.CadenceSensor;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxRateAccumPacket extends Packet implements CadenceSensor.CadenceFullReading {

    private final CruxDataType firstDataType;
    private final CruxDataType secondDataType;
    private final double       firstValue;
    private final double       secondValue;
    private final long durationMs;

    public CruxRateAccumPacket(long uptime, CruxDataType firstDataType, CruxDataType secondDataType,
            double firstValue, double secondValue, long durationMs) {
        // Fixed code 320 goes to Packet; here uptime is the first constructor argument, unlike the
        // sibling packets, where the data type comes first.
        super(320, uptime);
        this.firstDataType = firstDataType;
        this.secondDataType = secondDataType;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.durationMs = durationMs;
    }

    @Override
    public double getFirstValue() {
        return firstValue;
    }
    
    /**
     * Not an interface override, so callers need the concrete type to reach the duration.
     */
    public long getDurationMs() {
		return durationMs;
	}

    @Override
    public CruxDataType getFirstDataType() {
        return firstDataType;
    }

    @Override
    public CruxDataType getSecondDataType() {
        return secondDataType;
    }
    
    @Override
    public String toString() {
        // The duration is left out of this text form.
        return "CruxRateAccumPacket [" + firstDataType + "=" + firstValue + " " + secondDataType + "=" + secondValue + "]";
    }

    @Override
    public double getSecondValue() {
        return secondValue;
    }

	
}
