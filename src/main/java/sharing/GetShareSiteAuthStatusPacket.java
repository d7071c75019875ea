/*
 * Decodes the authorization-status reply for a share site, which uses opcode 156. The private
 * constructor means only nested classes can extend this base, and decodePacket builds an
 * AuthStatusResponse from the wire data.
 */
package sharing;

import app.log.TagLogger;
import app.status.AuthState;
import app.status.WorkoutService;

import com.ralrevio.common.codecs.Decoder;

public abstract class GetShareSiteAuthStatusPacket extends SharePacket {

    private static final TagLogger                 log = new TagLogger("BGetShareSiteAuthStatusPacket");

    private GetShareSiteAuthStatusPacket() {
        super(156);
    }

    public static class AuthStatusResponse extends GetShareSiteAuthStatusPacket {

        private final WorkoutService siteType;

        private final AuthState      status;

        public AuthStatusResponse(WorkoutService siteType, AuthState status) {
            super();
            this.siteType = siteType;
            this.status = status;
        }

        public WorkoutService getSiteType() {
            return siteType;
        }

        public AuthState getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status + "]";
        }
    }

    /**
     * Reads two unsigned bytes in order: the site code, then the status code. Each is mapped
     * through its own fromCode, and the first code that does not map stops decoding with a logged
     * error and null. A decoder exception is also logged and returns null.
     */
    public static AuthStatusResponse decodePacket(Decoder decoder) {
        try {
            int typeCode = decoder.readUnsignedByte();
            WorkoutService siteType = WorkoutService.fromCode(typeCode);
            if (siteType == null) {
                log.error("decodeRsp invalid typeCode", typeCode);
                return null;
            }
            int statusCode = decoder.readUnsignedByte();
            AuthState status = AuthState.fromCode(statusCode);
            if (status == null) {
                log.error("decodeRsp invalid statusCode", statusCode);
                return null;
            }
            return new AuthStatusResponse(siteType, status);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

}
