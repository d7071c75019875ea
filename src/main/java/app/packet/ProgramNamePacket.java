/*
 * Wraps a program name decoded as a string from the decoder, passes packet code 177 to Packet and
 * shows the name in toString.
 */
package app.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ProgramNamePacket extends Packet {
    private final String programName;

    public ProgramNamePacket(Decoder decoder) {
        super(177);

        this.programName = decoder.asString();
    }

    public String getProgramName() {
        return programName;
    }

    @Override
    public String toString() {
        return "GCProgramNamePacket [programName=" + programName + "]";
    }
}
