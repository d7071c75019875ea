/*
 * Decodes an authorization-data reply, opcode 153, into an AuthDataResponse. ShareAuthData itself
 * only hosts the static decoder, and the nested response is the packet that SharePacket.decode
 * returns.
 */
package sharing;

import app.log.TagLogger;
import app.status.ProcessResult;
import app.status.WorkoutService;

import com.ralrevio.common.codecs.Decoder;

public abstract class ShareAuthData {

    private static final TagLogger log     = new TagLogger("BShareAuthDataPacket");
    
    /**
     * Reads three unsigned bytes in order: a site code, an index and a result code. The index is
     * read without validation, but reading it keeps the result code at its correct position. An
     * unmapped site or result code, or any exception, is logged and returns null.
     */
    public static AuthDataResponse decode(Decoder decoder) {
        try {
            int siteTypeCode = decoder.readUnsignedByte();
            WorkoutService shareSiteType = WorkoutService.fromCode(siteTypeCode);
            if (shareSiteType == null) {
                log.error("decodeRsp invalid siteTypeCode", siteTypeCode);
                return null;
            }
            int index = decoder.readUnsignedByte();
            int authResultCode = decoder.readUnsignedByte();
            ProcessResult authResult = ProcessResult.fromCode(authResultCode);
            if (authResult == null) {
                log.error("decodeRsp invalid authResultCode", authResultCode);
                return null;
            }
            return new AuthDataResponse(shareSiteType, index, authResult);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static class AuthDataResponse extends SharePacket {

        private final WorkoutService                siteType;
        /**
         * The position byte decoded between the site code and the result code.
         */
        private final int                           index;
        private final ProcessResult result;

        public ProcessResult getResult() {
            return result;
        }

        public WorkoutService getSiteType() {
            return siteType;
        }

        @Override
        public String toString() {
            return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
        }

        /**
         * Private, so responses are built only through decode.
         */
        private AuthDataResponse(WorkoutService siteType, int index, ProcessResult result) {
            super(153);
            this.siteType = siteType;
            this.index = index;
            this.result = result;
        }

    }

}
