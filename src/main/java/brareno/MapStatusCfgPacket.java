/*
 * Decodes one map status payload into a MapStatus held by a DevicePacket built with 213.
 */
package brareno;

import app.log.TagLogger;
import app.status.MapStatus;
import com.ralrevio.common.codecs.Decoder;

public class MapStatusCfgPacket extends DevicePacket {
	private static final TagLogger log = new TagLogger("BMapStatusCfgPacket");
	
	protected MapStatusCfgPacket(long timeStamp, int criticalCount, int chargeLevel, byte positionHint, Long currentPositionKnown) {
        super(213);
        cfg = new MapStatus(timeStamp, criticalCount, chargeLevel,positionHint, currentPositionKnown);
    }
	
    public static MapStatusCfgPacket decode(Decoder decoder) {
        try {
        	long timeStamp = decoder.readUInt32();
        	int criticalCount = decoder.readUnsignedByte();
        	// The hint is read as an unsigned byte and narrowed to byte, so values above 127
        	// become negative; for example 200 becomes -56.
        	byte positionHint = (byte)decoder.readUnsignedByte();
        	
        	// The charge level follows the hint on the wire but is passed before it to the
        	// constructor; keep both orders in step when adding fields.
        	int chargeLevel = decoder.readUnsignedByte();
        	Long currentPositionKnown = null;
        	// The trailing unsigned 32-bit value is optional; when no bytes remain it stays null.
        	if (decoder.getRemaining() > 0) {
        		currentPositionKnown = decoder.readUInt32();
        	}
            return new MapStatusCfgPacket(timeStamp, criticalCount, chargeLevel,positionHint, currentPositionKnown);
            
        } catch (Exception e) {
           log.error("decodeRsp Exception", e);  
           e.printStackTrace();
           return null;
       }
   }
	
	private final MapStatus cfg;
    
    public MapStatus getCfg() {
		return cfg;
	}
    
    @Override
    public String toString() {
        return "BMapStatusCfgPacket [" + cfg + "]";
    }
}
