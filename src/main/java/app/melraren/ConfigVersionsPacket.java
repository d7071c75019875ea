/*
 * Builds the one-byte request for configuration versions and decodes the reply, which is a count
 * byte followed by that many unsigned version bytes.
 */
package app.melraren;

import java.util.Arrays;

import app.codec.ByteUtils;

public class ConfigVersionsPacket
extends DcprResponsePacket
{
    public static byte[] buildGetConfigVersions() {

        byte[] data = new byte[1];
        data[0] = Opcode.GET_CONFIG_VERSIONS.getValue();
        return data;
    }

    private final int[] versions;

    public ConfigVersionsPacket(byte[] data, ResponseCode responseCode) {

        super(0x50, responseCode);
        if(isSuccess()) {
            // n is the count stored at data[2], and entries start at data[3]. For the reply 50 01
            // 02 05 07, n is 2 and versions becomes [5, 7].
            int n = ByteUtils.unsigned(data[2]);
            versions = new int[n];
            for(int i=0, k=3; i<n; i++, k++) {
                versions[i] = ByteUtils.unsigned(data[k]);
            }
        } else {
            // A failed reply yields an empty array, not null.
            versions = new int[0];
        }
    }

    /**
     * Returns a copy so callers cannot alter the stored versions.
     */
    public int[] getVersions() {

        return Arrays.copyOf(versions, versions.length);
    }

    @Override
    public String toString() {

        return "DCPR_ConfigVersionsPacket [" +
            "versions=" + Arrays.toString(versions) +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
