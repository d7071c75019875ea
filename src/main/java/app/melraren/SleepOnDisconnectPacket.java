/*
 * Builds the request that turns sleep on disconnect on or off, and decodes the reply's setting
 * from byte 2 when the reply succeeded.
 */
package app.melraren;

import app.codec.ByteUtils;

public class SleepOnDisconnectPacket
extends DcprResponsePacket
{
    private final int sleepOnDisconnect;

    public SleepOnDisconnectPacket(byte[] data, ResponseCode responseCode) {

        super(0x52, responseCode);
        if(isSuccess()) {
            sleepOnDisconnect = ByteUtils.unsigned(data[2]);
        } else {
            sleepOnDisconnect = 0;
        }
    }

    /**
     * Builds two bytes: the opcode, then 1 for true or 0 for false. Unlike the set-date and auto
     * page scroll builders, there is no zero byte between the opcode and the value.
     */
    public static byte[] buildSetSleepOnDisconnect(boolean sleepOnDisconnect) {

        byte[] data = new byte[2];
        data[0] = Opcode.SET_SLEEP_ON_DISCONNECT.getValue();
        data[1] = (byte)(sleepOnDisconnect ? 1 : 0);
        return data;
    }

    @Override
    public String toString() {

        return "DCPR_SleepOnDisconnectPacket [" +
            "sleepOnDisconnect=" + sleepOnDisconnect +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
