/*
 * Decodes a rider location update, opcode 189, into an immutable packet holding the rider id,
 * timestamp, latitude and longitude.
 */
package sharing;

import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public class SetRiderLocationPacket extends SharePacket {

    private static final TagLogger log = new TagLogger("BSetRiderLocationPacket");
    private final int              riderId;
    /**
     * Holds the value that readSecondsAsMs returned, not the raw value from the wire.
     */
    private final long             timestamp;
    private final float            latitude;
    private final float            longitude;

    private SetRiderLocationPacket(int riderId, long timestamp, float latitude, float longitude) {
        super(189);
        this.riderId = riderId;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The wire order is a short rider id, a timestamp read by readSecondsAsMs, then latitude and
     * longitude as floats. Reading these out of order would misread every later field. Any
     * exception is logged and returns null.
     */
    public static SetRiderLocationPacket decodePacket(Decoder decoder) {
        try {

            int riderId = decoder.readShort();
            long timestamp = decoder.readSecondsAsMs();
            float latitude = decoder.readFloat();
            float longitude = decoder.readFloat();

            return new SetRiderLocationPacket(riderId, timestamp, latitude, longitude);

        } catch (Exception e) {
            log.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public int getRiderId() {
        return riderId;
    }

    public float getLatitude() {
        return latitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "BSetRiderLocationPacket [" + riderId + " " + timestamp + " " + latitude + " " + longitude + "]";
    }

}
