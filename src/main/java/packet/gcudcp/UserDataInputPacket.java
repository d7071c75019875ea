/*
 * Builds the chunked user-data request and decodes its reply, which carries one data-code byte
 * after the response code. encodeUserData packs the optional bike name, user value and date-time
 * into one payload. It then splits the payload into packets of at most 0x13 payload bytes, each
 * prefixed with a 0x01 specifier byte and a header-flags byte.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import app.chunk.PacketChunks;

import app.codec.PacketEncoder;

import app.firmware.BaseFirmwareHelper;

import app.log.TagLogger;

import app.user.UserInfo;

import ble.battery.BatteryChecksum;

public class UserDataInputPacket extends ResponsePacket {

    private static final TagLogger logger = new TagLogger("GCUDCPR_UserDataInputPacket");

    private static final int PACKET_TYPE = 0xc9;

    public static PacketChunks encodeUserData(BaseFirmwareHelper firmware, Integer bikeName,
                                              UserInfo userData, String dateTime) {

        int dataSpecifier = 1;
        int useFdcpcpFeHeaderBit = 0x20;
        int useDcpHeaderBit = 0x40;
        int useDateTimeHeaderBit = 0x80;

        final PacketChunks result = new PacketChunks();

        final PacketEncoder payloadEncoder = new PacketEncoder();

        // The header starts at data specifier 1. Each optional field that is present ORs in its
        // bit: 0x20 for the bike name, 0x40 for the user data and 0x80 for the date-time, in the
        // same order the fields are written.
        int headers = dataSpecifier;

        if (null != bikeName) {
            // bike name is a simple byte value
            payloadEncoder.writeUint8((byte) bikeName.intValue());
            headers = headers | useFdcpcpFeHeaderBit;
        }

        if (null != userData) {
            payloadEncoder.writeUint8((byte) userData.getValue());
            headers = headers | useDcpHeaderBit;
        }

        if (dateTime != null) {
            byte[] dateTimeBytes = null;
            // If UTF-8 encoding fails, the date-time is dropped and its header bit stays clear.
            try {
                dateTimeBytes = dateTime.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            }
            if (null != dateTimeBytes) {
                payloadEncoder.writeBytes(dateTimeBytes);
                headers = headers | useDateTimeHeaderBit;
            }
        }
        final byte[] payload = payloadEncoder.toByteArray();
        // One checksum covers the whole payload, and it is written only into chunks that have room
        // for it.
        final int checksum = BatteryChecksum.checksum(payload);
        // When no field was written, the payload is empty, the loop never runs and the result
        // holds no chunks.
        for (int i = 0; i < payload.length; ) {
            final PacketEncoder itemEncoder = new PacketEncoder();
            final int nRemaining = payload.length - i;
            final int maxBytesPerPacket = 0x13;
            final int nBytesPacket = Math.min(nRemaining, maxBytesPerPacket);
            // Calculate remaining bytes to check if we can use a checksum this packet
            if (maxBytesPerPacket - nBytesPacket >= 0x04) {
                // A chunk with at least four spare bytes gets flags 0x02 and 0x04 plus the
                // checksum. For example, a 25-byte payload first sends 19 bytes with no checksum,
                // then 6 bytes under header 0x86 with the checksum.
                headers = headers | 0x02 | 0x04;
            }
            itemEncoder.writeUint8(0x01); // set data specifier byte
            itemEncoder.writeUint8(headers & 0xff); // header flags
            // If checksum flag is set then write the checksum into the packet
            if ((headers & 0x04) > 0) {
                itemEncoder.writeInt32(checksum);
            }
            // Write main payload of packet
            itemEncoder.writeBytes(Arrays.copyOfRange(payload, i, i + nBytesPacket));
            result.add(itemEncoder.toByteArray());
            i = i + nBytesPacket;
            // following packets carry only the continuation bit in the header
            if (i < payload.length) {
                headers = 0x80;
            }
        }
        return result;
    }

    public int getDataCode() {
        return dataCode;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getResponseCode() + "]";
    }

    private final int dataCode;

    public UserDataInputPacket(int responseCode, Decoder decoder) {
        super(PACKET_TYPE, responseCode);
        this.dataCode = decoder.readUnsignedByte();
    }

}
