/*
 * Decodes the connect-hidden response in two stages. StdBlobCodec first reads the standard blob
 * response. Only when its flags report success is one unsigned byte read from the blob's payload
 * as the connect result code. Returns null when the base response can't be decoded or the code is
 * unknown. A non-success response is still returned, with a null connect result.
 */
package app.wifi;

import blob.BlobFlags;
import blob.StdBlobCodec;
import blob.StdBlobRsp;
import app.log.TagLogger;
import app.status.WifiConnectResult;
import com.ralrevio.common.codecs.Decoder;

/**
 * Connect hidden wifi response codec.
 */
public abstract class ConnectHiddenWifiCodec {

    private static final TagLogger LOG = new TagLogger("BConnectHiddenWifiCodec");

    public static class ConnectHiddenRsp extends WifiPacket {

        private final StdBlobRsp stdBlobRsp;
        private final WifiConnectResult connectResult;

        /**
         * Constructor.
         *
         * @param stdBlobRsp  the base response.
         * @param connectResult the result code term
         */
        public ConnectHiddenRsp(StdBlobRsp stdBlobRsp, WifiConnectResult connectResult) {
            // 219 is the packet type handed to WifiPacket, not the wire opcode that selected this
            // decoder.
            super(219);
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        /**
         * Query the result code.
         *
         * @return the code.
         */
        public WifiConnectResult getConnectResult() {
            return connectResult;
        }

        /**
         * Query the basic blob response.
         *
         * @return the base rsp.
         */
        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult=" + connectResult + "]";
        }
    }

    public static ConnectHiddenRsp decode(Decoder decoder) {
        // Unlike the other wifi decoders here, this method has no try/catch, so an exception
        // thrown while reading reaches the caller.
        final StdBlobRsp stdBlobRsp = StdBlobCodec.decode(decoder);
        if (stdBlobRsp == null) {
            LOG.error("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }

        WifiConnectResult connectResult = null;
        // On a failure flag the payload is never read, so getConnectResult returns null for such
        // responses.
        if (BlobFlags.isSuccess(stdBlobRsp.getFlags())) {
            // The code comes from the blob's payload through a separate Decoder, not from the
            // outer stream.
            final int connectResultCode = new Decoder(stdBlobRsp.getBytes()).readUnsignedByte();

            connectResult = WifiConnectResult.fromCode(connectResultCode);
            if (connectResult == null) {
                LOG.error("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }
        }
        return new ConnectHiddenRsp(stdBlobRsp, connectResult);
    }
}
