/*
 * Wraps one native paired-element object, created from a sensor id and type or from an existing
 * native handle. decode hands bytes to native code; encode runs the native encoder and then
 * collects the output, which is read from the response store under request 0 and key "" as an
 * array of Integers and returned as bytes. The advertising name and type are read directly from
 * the native object.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

public class CruxBoltPairedElemnt extends CruxObject {

    private static final String TAG = "CruxBoltPairedElemnt";

    public CruxBoltPairedElemnt(int sensor_id, int bolt_type) {
        long ptr = create_cpp_obj(sensor_id, bolt_type);
        initCppObj(ptr);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * bytes.length is read first, so null input throws NullPointerException.
     */
    public boolean decode(byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }   

    public byte[] encode() {
        // After the native encode runs, request 0 is read; getCruxResponse removes it, so each
        // encode call sees only the values written during that call.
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

        // Each Integer element becomes one byte of its low 8 bits.
        return responseArray.asByteArray();
    }

    public String getBtleAdvertisingName() {
        String ret = get_btle_advertising_name(mCppObj);
        // A null name from native code becomes "", so toString and callers never see null.
        if (ret == null) ret = "";
        return ret; 
    }

    public int getCruxBoltType() {
        return get_bolt_type(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }

    @Override
    public String toString() {
        return super.toString() + " [ " + getBtleAdvertisingName() + " ]";
    }

    /**
     * Builds a Java wrapper around an existing native element handle, as getPairedElemnts in
     * CruxBoltPairedElemntCfg does for each entry.
     */
    public CruxBoltPairedElemnt(long c_obj) {
        long ptr = create_cpp_obj_from_c_obj(c_obj);
        initCppObj(ptr);
    }
    
    //
    // Crux C++
    //
    private native long create_cpp_obj(int sensor_id, int bolt_type);
    private native long create_cpp_obj_from_c_obj(long c_obj);
    private native boolean decode(long ptr, byte[] data, int length);
    private native void destroy_cpp_obj(long ptr);
    private native void encode(long ptr);
    private native int get_bolt_type(long ptr);
    private native String get_btle_advertising_name(long ptr);
}
