/*
 * Decodes a date reply into a Calendar and builds the set-date request. On the wire, time is a
 * little-endian 32-bit count of seconds measured from a fixed point 978307200000 ms after the Java
 * epoch, followed by a 32-bit zone offset in seconds.
 */
package app.melraren;

import java.util.Calendar;
import java.util.TimeZone;

import app.packet.ControlPointPacket;
import app.codec.ByteUtils;

public class DatePacket
extends DcprResponsePacket
{
    private final Calendar date;

    public DatePacket(byte[] data, ResponseCode responseCode) {

        super(0x4D, responseCode);
        if(isSuccess()) {
            // In the reply, the seconds start at data[3] and the offset at data[7]; both are
            // multiplied by 1000 to get milliseconds.
            long seconds = ByteUtils.toUnsignedInt32(data[3], data[4], data[5], data[6]);
            seconds *= 1000;
            long offsetSeconds = ByteUtils.toUnsignedInt32(data[7], data[8], data[9], data[10]);
            offsetSeconds *= 1000;
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset((int)offsetSeconds);
            date = Calendar.getInstance(tz);
            // Adding the fixed offset converts device seconds to Java epoch millis, so a device
            // value of 0 gives 978307200000.
            date.setTimeInMillis(seconds + 978307200000L);
        } else {
            date = null;
        }
    }

    public static byte[] buildSetDate(Calendar date) {

        byte[] data = new byte[10];
        data[0] = ControlPointPacket.Opcode.SET_DATE.getValue();
        data[1] = 0;

        // Reverses the constructor's conversion: epoch millis minus the fixed offset, then divided
        // down to whole seconds. data[2] to data[5] hold the result low byte first.
        long s = (date.getTimeInMillis() - 978307200000L)/1000;
        data[2] = (byte)s;
        data[3] = (byte)(s >> 8);
        data[4] = (byte)(s >> 16);
        data[5] = (byte)(s >> 24);

        // Zone offset at that instant, including daylight saving, in seconds; for example +3600 s
        // is written as 10 0E 00 00.
        s = date.getTimeZone().getOffset(date.getTimeInMillis())/1000;
        data[6] = (byte)s;
        data[7] = (byte)(s >> 8);
        data[8] = (byte)(s >> 16);
        data[9] = (byte)(s >> 24);

        return data;
    }

    @Override
    public String toString() {

        return "DCPR_DatePacket [" +
            "date=" + date +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
