/*
 * Builds the one-byte get page request and decodes the page index from a get or set page reply.
 */
package app.melraren;

import app.codec.ByteUtils;

public class PageIndexPacket
extends DcprResponsePacket
{
    public static byte[] buildGetPage() {

        byte[] data = new byte[1];
        data[0] = Opcode.GET_PAGE.getValue();
        return data;
    }

    private final int pageIndex;

    /**
     * dataOffset is the position of the index byte; fromBytes passes 2, which follows the opcode
     * and response code.
     */
    public PageIndexPacket(byte[] data, int dataOffset, ResponseCode responseCode) {

        super(0x4E, responseCode);
        if(isSuccess()) {
            // The unsigned read gives indexes from 0 to 255. A failed reply also reports 0, which
            // cannot be told apart from page 0 without checking isSuccess.
            pageIndex = ByteUtils.unsigned(data[dataOffset]);
        } else {
            pageIndex = 0;
        }
    }

    public int getPageIndex() {

        return pageIndex;
    }

    @Override
    public String toString() {

        return "DCPR_PageIndexPacket [" +
            "pageIndex=" + pageIndex +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
