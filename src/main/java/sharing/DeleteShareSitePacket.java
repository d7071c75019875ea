/*
 * Decodes a share-site deletion packet, sent with opcode 154, that carries one WorkoutService.
 */
package sharing;

import app.log.TagLogger;
import app.status.WorkoutService;

import com.ralrevio.common.codecs.Decoder;

public class DeleteShareSitePacket extends SharePacket {

    private static final TagLogger   log = new TagLogger("BDeleteShareSitePacket");

    private final WorkoutService siteType;

    /**
     * Private, so instances come only from decodePacket.
     */
    private DeleteShareSitePacket(WorkoutService siteType) {
        super(154);
        this.siteType = siteType;
    }

    /**
     * Reads a single unsigned byte and maps it through WorkoutService.fromCode. An unknown code,
     * or any exception from the decoder, is logged and yields null, so callers must check the
     * result.
     */
    public static DeleteShareSitePacket decodePacket(Decoder decoder) {
        try {
            int typeCode = decoder.readUnsignedByte();
            WorkoutService type = WorkoutService.fromCode(typeCode);
            if (type == null) {
                log.error("decodeReqRsp failed to decode BShareSiteType", typeCode);
                return null;
            }
            return new DeleteShareSitePacket(type);
        } catch (Exception e) {
            log.error("decodeReqRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public WorkoutService getSiteType() {
        return siteType;
    }

    @Override
    public String toString() {
        return "BDeleteShareSitePacket [" + siteType + "]";
    }

}
