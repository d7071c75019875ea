/*
 * Decodes a response carrying optional identifiers. After the status, byte 2 is a flag byte whose
 * bits 0, 1 and 2 mark a serial, an ANT id and a panel id. These are packed in that order, and an
 * absent one takes no space. Each value missing from the flags or cut off by a short payload stays
 * null, and all three do when the status is not SUCCESS.
 */
package fcpr.packet;

import app.codec.ByteUtils;

/**
 * FCPR ReadIdInfo Packet
 */
public class ReadIdInfoPacket extends FcprPacket
{
	private final Long serial;

	private final Long antId;
	
	private final Integer panelId;
	
	public ReadIdInfoPacket(final byte[] payload)
	{
		super(308, payload);
		if (isSuccess() && payload.length > 2) {
			
			byte flags = payload[2]; 
			// The read cursor moves only past fields that are present: with flags 0x05, the serial
			// fills bytes 3 to 6 and the panel id sits at byte 7.
			int i = 3;
			
			// bit 0: serial present
			if((flags & 1) > 0 && payload.length >= i + 4){
				serial = ByteUtils.toUnsignedInt32(payload[i], payload[i+1], payload[i+2], payload[i+3]);
				i += 4;
			}
			else
				serial = null;
			
			
			// bit 1: ANT id present
			if((flags & 2) > 0 && payload.length >= i + 4){
				antId = ByteUtils.toUnsignedInt32(payload[i], payload[i+1], payload[i+2], payload[i+3]);
				i += 4;
			} else {
				antId = null;
			}
			
			// bit 2: panel id present
			if((flags & 4) > 0 && payload.length > i){
				panelId = ByteUtils.unsigned(payload[i]);
			} else {
				panelId = null;
			}
		} else {
		    serial = null;
		    antId = null;
		    panelId = null;
		}
			
	}

	public static byte getOpCode() {
		return 35;
	}
			

	public Integer getPanelId(){
		return panelId;
	}
	
	public Long getSerial(){
		return serial;
	}
	

	@Override
	public String toString()
	{
		return "FCPR_ReadIdInfoPacket [" +
				   "serial=" + serial +
				   " antId=" + antId +
				   " panelId=" + panelId + "]";
	}
}
