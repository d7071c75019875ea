/*
 * Wraps a native list of paired elements. Bytes can be decoded into it, from the constructor or
 * decode, and encode collects the native encoder output from request 0, key "", as bytes.
 * getPairedElemnts asks native code for the count and for each entry's handle, wrapping every
 * nonzero handle in a new CruxBoltPairedElemnt. addPariedElemnt passes an index and a native
 * element handle to native code.
 */
package com.ralrevio.crux.codecs.bolt;

import java.util.ArrayList;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

public class CruxBoltPairedElemntCfg extends CruxObject {

    private static final String TAG = "CruxBoltPairedElemntCfg";

    public CruxBoltPairedElemntCfg() {
        long ptr = create_cpp_obj();
        initCppObj(ptr);
    }    

    @Override
    protected String TAG() {
        return TAG;
    }

    public boolean addPariedElemnt(int index, long c_paired_elemnt_obj) {
        return add_paired_elemnt(mCppObj, index, c_paired_elemnt_obj);
    }

    public boolean decode(byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }   

    public byte[] encode() {
        // Same collection path as CruxBoltPairedElemnt.encode: native encode, then request 0, key
        // "", converted with asByteArray; null when either is missing.
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            LogHelper.error(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray responseArray = cruxResponse.getArray("");
        if (responseArray == null) {
            LogHelper.error(TAG, "encode no CruxResponseArray");
            return null;
        }

        return responseArray.asByteArray();
    }

    /**
     * Equivalent to the no-argument constructor followed by decode(bytes); a null array throws
     * NullPointerException inside decode.
     */
    public CruxBoltPairedElemntCfg(byte[] bytes) {
        long ptr = create_cpp_obj();
        initCppObj(ptr);
        decode(bytes);
    }
    
    /**
     * Builds new wrapper objects on each call; an entry whose handle is 0 is skipped, so with a
     * count of 3 and one zero handle the list has 2 elements.
     */
    public ArrayList<CruxBoltPairedElemnt> getPairedElemnts() {
        ArrayList<CruxBoltPairedElemnt> ret = new ArrayList<>();
        int pairedElemntCount = get_paired_elemnt_count(mCppObj);
        for (int ii = 0; ii < pairedElemntCount; ii++) {
            long c_paired_elemnt_obj = get_paired_elemnt_c_obj(mCppObj, ii);
            if (c_paired_elemnt_obj != 0) {
                CruxBoltPairedElemnt pairedElemnt = new CruxBoltPairedElemnt(c_paired_elemnt_obj);
                ret.add(pairedElemnt);
            }
        }

        return ret; 
    }

    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("CruxBoltPairedElemntCfg [");
        // Calls getPairedElemnts, so each toString creates fresh wrappers; every name is followed
        // by ", ", giving for two names A and B the text "CruxBoltPairedElemntCfg [A, B, ]".
        for (CruxBoltPairedElemnt pairedElemnt : getPairedElemnts()) {
            ret.append(pairedElemnt.getBtleAdvertisingName());
            ret.append(", ");
        }

        ret.append("]");

        return ret.toString();
    }

    //
    // Crux C++
    //

    private native long create_cpp_obj();
    private native boolean add_paired_elemnt(long ptr, int idx, long c_paired_elemnt_obj);
    private native boolean decode(long ptr, byte[] data, int length);
    private native void destroy_cpp_obj(long ptr);
    private native void encode(long ptr);
    private native long get_paired_elemnt_c_obj(long ptr, int idx);
    private native int get_paired_elemnt_count(long ptr);
}
