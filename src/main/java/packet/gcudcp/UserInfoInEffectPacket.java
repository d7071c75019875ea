/*
 * Event that carries no payload after its code. The constructor reads nothing from the decoder and
 * only sets the packet type.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

public class UserInfoInEffectPacket extends UploadEventPacket {

    private static final int PACKET_TYPE = 0xcb;

    public UserInfoInEffectPacket(Decoder decoder) {
        super(PACKET_TYPE);
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket]";
    }

}
