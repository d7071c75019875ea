/*
 * Immutable packet holding one instantaneous reading of a single Crux data type, offered to
 * cadence code as a CadenceReading.
 */
package qualafen;

import app.capability.CadenceSensor;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxInstantPacket extends Packet implements CadenceSensor.CadenceReading {

    private final CruxDataType dataType;
    private final double       value;

    public CruxInstantPacket(CruxDataType dataType, long uptime, double value) {
        // Uses the fixed code 283, distinct from the delta packet's 284, with the caller's uptime.
        super(283, uptime);
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public CruxDataType getDataType() {
        return dataType;
    }
    
    @Override
    public String toString() {
        return "CruxInstantPacket [" + dataType + " " + value + "]";
    }

    
}
