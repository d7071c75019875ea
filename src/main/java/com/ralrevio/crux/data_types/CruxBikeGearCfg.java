/*
 * Wraps a native bike gear configuration, front or rear, with per-cog tooth counts, behind a
 * handle held by CruxObject. Instances come from decoding bytes, from an existing native C object,
 * or from a side and cog count. Edits go through native calls, and encode reads the bytes back
 * from the first native response. Each public method first checks CRUX_OK and, when it is false,
 * logs and returns a neutral value instead of touching the native side.
 */
package com.ralrevio.crux.data_types;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

public class CruxBikeGearCfg extends CruxObject {
    private static final String TAG = "CruxBikeGearCfg";

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Returns null when CRUX_OK is false or when native decode yields a zero C object, which marks
     * failure; otherwise the C object is wrapped through the cObj constructor.
     */
    public static CruxBikeGearCfg decode(byte[] bytes, boolean isFront) {

        if (!CRUX_OK) {
            LogHelper.error(TAG, "decode CRUX_NOT_OK");
            return null;
        }

        long cObj = decode(bytes, bytes.length, isFront);
        if (cObj == 0) {
            LogHelper.error(TAG, "decode FAILED");
            return null;
        }
        return new CruxBikeGearCfg(cObj);
    }


    /**
     * When CRUX_OK is false the constructor returns before initCppObj, so no native object is
     * created and the accessors keep returning their fallbacks while CRUX_OK stays false.
     */
    public CruxBikeGearCfg(long cObj) {
        super();
        if (!CRUX_OK) {
            LogHelper.error(TAG, "CruxBikeGearCfg CRUX_NOT_OK");
            return;
        }
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    public CruxBikeGearCfg(boolean isFront, int cogCount) {
        super();
        if (!CRUX_OK) {
            LogHelper.error(TAG, "CruxBikeGearCfg CRUX_NOT_OK");
            return;
        }
        initCppObj(create_cpp_obj(isFront, cogCount));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "onDestroyCppObj CRUX_NOT_OK");
            return;
        }
        destroy_cpp_obj(cppObj);
    }

    @Override
    public String toString() {
        return "CruxBikeGearCfg [isFront=" + isFront() + " cogCount=" + getCogCount() + "]";
    }

    public boolean isFront() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "isFront CRUX_NOT_OK");
            return false;
        }
        return is_front(mCppObj);
    }

    public int getCogCount() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "getCogCount CRUX_NOT_OK");
            return 0;
        }
        return get_cog_count(mCppObj);
    }

    // Returns 0 upon error
    public int getCogToothCount(int cogIndex) {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "getCogToothCount CRUX_NOT_OK");
            return 0;
        }
        return get_cog_tooth_count(mCppObj, cogIndex);
    }

    /**
     * The boolean is whatever the native side reports for this index; Java does no range check on
     * cogIndex or toothCount.
     */
    public boolean setCogToothCount(int cogIndex, int toothCount) {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "setCogToothCount CRUX_NOT_OK");
            return false;
        }
        return set_cog_tooth_count(mCppObj, cogIndex, toothCount);
    }

    public boolean addCog() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "addCog CRUX_NOT_OK");
            return false;
        }
        return add_cog(mCppObj);
    }

    public boolean removeCog() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "removeCog CRUX_NOT_OK");
            return false;
        }
        return remove_cog(mCppObj);
    }

    /**
     * Native encode fills a response rather than returning bytes: the result is taken from
     * response 0 and its array under the empty name, and any missing piece yields an empty array
     * instead of null.
     */
    public byte[] encode() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "encode CRUX_NOT_OK");
            return new byte[0];
        }
        encode(mCppObj);

        CruxResponse response = getCruxResponse(0);
        if (response == null) {
            LogHelper.error(TAG, "encode no CruxResponse");
            return new byte[0];
        }
        CruxResponseArray array = response.getArray("");
        if (array == null) {
            LogHelper.error(TAG, "encode no CruxResponseArray");
            return new byte[0];
        }

        return array.asByteArray();
    }

    /**
     * Gives 0 when CRUX_OK is false, the same value decode treats as failure.
     */
    public long getCObj() {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "getCObj CRUX_NOT_OK");
            return 0;
        }
        return get_c_obj(mCppObj);
    }

    private native long create_cpp_obj(boolean isFront, int cogCount);
    private native long create_cpp_obj_from_c_obj(long cObj);
    /**
     * Static because it runs before any Java instance exists; its result feeds the cObj
     * constructor.
     */
    private static native long decode(byte[] bytes, int byteCount, boolean isFront);
    private native void destroy_cpp_obj(long cppObj);
    private native boolean is_front(long cppObj);
    private native int get_cog_count(long cppObj);
    private native int get_cog_tooth_count(long cppObj, int cogIndex);
    private native boolean set_cog_tooth_count(long cppObj, int cogIndex, int teethCount);
    private native boolean add_cog(long cppObj);
    private native boolean remove_cog(long cppObj);
    private native void encode(long cppObj);
    private native long get_c_obj(long cppObj);
}
