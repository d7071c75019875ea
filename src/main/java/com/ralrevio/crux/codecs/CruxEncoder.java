/*
 * Wraps a native encoder that is driven one value at a time. Each public write method forwards its
 * argument with mCppObj to the native method of the same name and returns that method's boolean;
 * finish, reset and getData likewise go straight to native code. Byte arrays delivered through
 * putCruxResponseBytes are passed to the subclass's onPacket rather than kept in the response
 * store. Subclasses supply onPacket; the three constructors differ only in how many sizing values
 * they pass to native create.
 */
package com.ralrevio.crux.codecs;

import com.ralrevio.crux.CruxObject;

public abstract class CruxEncoder extends CruxObject {

    private static final String TAG = "CruxEncoder";

    /**
     * The size is passed unchanged to native create; its meaning lies in the native side.
     */
    public CruxEncoder(int size) {
        long ptr = create_cpp_obj(size);
        initCppObj(ptr);
    }
    
    @Override
    protected String TAG() {
        return TAG;
    }
    
    public boolean bool(boolean data) {
        return bool(mCppObj, data);
    }
    
    /**
     * The length passed is data.length, so a null array throws NullPointerException before any
     * native call.
     */
    public boolean bytesWithLen(byte[] data) {
        return bytes_with_len(mCppObj, data, data.length);
    }
    
    public boolean double8(double data) {
        return double8(mCppObj, data);
    }
    
    public boolean finish() {
        return finish(mCppObj);
    }
    
    public boolean flags8(boolean v1, boolean v2, boolean v3, boolean v4, boolean v5, boolean v6, boolean v7, boolean v8) {
        return flags8(mCppObj, v1, v2, v3, v4, v5, v6, v7, v8);
    }
    
    public boolean float4(float data) {
        return float4(mCppObj, data);
    }
    
    public byte[] getData() {
        return get_data(mCppObj);
    }
    
    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }
    
    /**
     * Receives every byte array put through putCruxResponseBytes, for any request id and key.
     */
    protected abstract void onPacket(byte[] pkt);
    
    /**
     * Final, so subclasses cannot restore the base behaviour: byte arrays reach onPacket and are
     * never stored, so getCruxResponse never returns them; the request id and key are ignored and
     * the result is always 0.
     */
    @Override
    public final int putCruxResponseBytes(int requestId, String key, byte[] value) {
        onPacket(value);
        return 0;
    }
    
    public void reset() {
        reset(mCppObj);
    }
    
    public boolean sint16(int data) {
        return sint16(mCppObj, data);
    }
    
    /**
     * The 32-bit writers take a long; a Java int tops out at 2147483647, while uint32 values reach
     * 4294967295.
     */
    public boolean sint32(long data) {
        return sint32(mCppObj, data);
    }
    
    public boolean sint8(int data) {
        return sint8(mCppObj, data);
    }
    
    public boolean stringWithLen(String data) {
        return string_with_len(mCppObj, data);
    }
    
    public boolean uint16(int data) {
        return uint16(mCppObj, data);
    }
    
    public boolean uint24(int data) {
        return uint24(mCppObj, data);
    }
    
    public boolean uint32(long data) {
        return uint32(mCppObj, data);
    }
    
    public boolean uint8(int data) {
        return uint8(mCppObj, data);
    }
        
    /**
     * Same as the one-argument constructor, with word alignment and word size also passed to
     * native create.
     */
    public CruxEncoder(int size, int word_align, int word_size) {
        long ptr = create_cpp_obj(size, word_align, word_size);
        initCppObj(ptr);
    }
    
    /**
     * Adds a padding size to the values passed to native create.
     */
    public CruxEncoder(int size, int word_align, int word_size, int padding_size) {
        long ptr = create_cpp_obj(size, word_align, word_size, padding_size);
        initCppObj(ptr);
    }
    
    //
    // Crux C++
    //
    private native long create_cpp_obj(int size);
    private native long create_cpp_obj(int size, int word_align, int word_size);
    private native long create_cpp_obj(int size, int word_align, int word_size, int padding_size);
    private native void destroy_cpp_obj(long ptr);
    private native boolean bool(long ptr, boolean data);
    private native boolean bytes_with_len(long ptr, byte[] data, int length);
    private native boolean double8(long ptr, double data);
    private native boolean finish(long ptr);
    private native boolean flags8(long ptr, boolean v1, boolean v2, boolean v3, boolean v4, boolean v5, boolean v6, boolean v7, boolean v8);
    private native boolean float4(long ptr, float data);
    private native byte[] get_data(long ptr);
    private native void reset(long ptr);
    private native boolean sint16(long ptr, int data);
    private native boolean sint32(long ptr, long data);
    private native boolean sint8(long ptr, int data);
    private native boolean string_with_len(long ptr, String data);
    private native boolean uint16(long ptr, int data);
    private native boolean uint24(long ptr, int data);
    private native boolean uint32(long ptr, long data);
    private native boolean uint8(long ptr, int data);
}
