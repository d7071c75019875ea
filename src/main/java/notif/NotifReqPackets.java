/*
 * Groups the decoder for the notification request reply. The class only holds the nested packet
 * and cannot be instantiated.
 */
package notif;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Reply to a notification request (opcode 1 of 0xE022): the request type and the result, 0 for
 * success.
 */
public final class NotifReqPackets {

    private NotifReqPackets() {
    }

    public static class NotifReqRspPacket extends Packet {
        private final int requestType;
        private final int result;

        /**
         * Reads two unsigned bytes in order, the request type then the result; the packet type is
         * fixed at 163.
         */
        public NotifReqRspPacket(Decoder decoder) {
            super(163);
            requestType = decoder.readUnsignedByte();
            result = decoder.readUnsignedByte();
        }

        public int getRequestType() {
            return requestType;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "NotifReqRspPacket [type=" + requestType + " result=" + result + "]";
        }
    }
}
