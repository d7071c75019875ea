/*
 * Identifies a plan by its provider type and that provider's own id string, and turns the pair
 * into bytes and back. encode writes a format byte, the provider code and the id, and decode reads
 * them in that order, returning null rather than throwing on any failure. populateBundle and
 * fromBundle store those bytes in an Android Bundle under a key built from a caller-supplied
 * prefix, so an id can be saved and restored.
 */
package com.ralrevio.crux.plan;

import android.os.Bundle;

import com.ralrevio.common.codecs.Decoder;

import app.codec.PacketEncoder;

import app.log.TagLogger;

public class CruxPlanId {

    private static final TagLogger LOG = new TagLogger("CruxPlanId");

    private final CruxPlanProviderType mCruxPlanProviderType;

    private final String mProviderId;

    public CruxPlanId(CruxPlanProviderType cruxPlanProviderType, String providerId) {
        mCruxPlanProviderType = cruxPlanProviderType;
        mProviderId = providerId;
    }

    //*************************************************************************************************
    // Static
    //*************************************************************************************************

    public static CruxPlanId decode(Decoder decoder) {
        try {
            // A buffer with exactly one remaining byte is treated as carrying no id and decodes to
            // null before the format byte is checked.
            if (decoder.getRemaining() == 1) return null;

            // Format 0 matches the first byte that encode writes.
            decoder.readExpectedFormat(0);

            int cruxPlanProviderTypeCode = decoder.readUnsignedByte();
            // An unknown code makes fromCode return null, which is logged and turned into a null
            // result.
            CruxPlanProviderType cruxPlanProviderType = CruxPlanProviderType.fromCode(cruxPlanProviderTypeCode);
            if (cruxPlanProviderType == null) {
                LOG.error("decode invalid cruxPlanProviderTypeCode", cruxPlanProviderTypeCode);
                return null;
            }

            String providerId = decoder.readCString();

            return new CruxPlanId(cruxPlanProviderType, providerId);
        } catch (Exception e) {
            LOG.error("decode Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static CruxPlanId fromBundle(Bundle b, String prefix) {
        // The key is the prefix plus ".CruxPlanId"; for example, prefix "plan" gives
        // "plan.CruxPlanId", the same key populateBundle writes. A missing key yields null.
        byte[] bytes = b.getByteArray(prefix + ".CruxPlanId");
        if (bytes == null) return null;
        return CruxPlanId.decode(new Decoder(bytes));
    }

    //*************************************************************************************************
    // Encode / Decode
    //*************************************************************************************************

    public byte[] encode() {
        PacketEncoder encoder = new PacketEncoder();
        encoder.writeByte(0);
        encoder.writeUint8(mCruxPlanProviderType.getCode());
        encoder.writeRawString(mProviderId);
        return encoder.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CruxPlanId cruxPlanId = (CruxPlanId) o;

        // Provider types are compared by reference, then the ids by string content.
        if (mCruxPlanProviderType != cruxPlanId.mCruxPlanProviderType)
            return false;

        return mProviderId.equals(cruxPlanId.mProviderId);
    }

    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanProviderType;
    }

    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal ids hash alike. Both fields
        // must be non-null here and in equals.
        int result = mCruxPlanProviderType.hashCode();
        result = 31 * result + mProviderId.hashCode();
        return result;
    }

    public void populateBundle(Bundle b, String prefix) {
        b.putByteArray(prefix + ".CruxPlanId", encode());
    }

    @Override
    public String toString() {
        return "CruxPlanId [" + mCruxPlanProviderType + ":" + mProviderId + "]";
    }
}
