/*
 * Smallest CruxObject subclass: the constructor gets a handle from native create_cpp_obj and
 * stores it with initCppObj, and onDestroyCppObj gives that handle to native destroy_cpp_obj.
 */
package com.ralrevio.crux;

/**
 * Java object with matching C++ object 
 */
public class CruxObjectTemplate extends CruxObject {

    private static final String TAG = "CruxObjectTemplate";

    public CruxObjectTemplate() {
        long ptr = create_cpp_obj();
        initCppObj(ptr);
    }
    
    @Override
    protected String TAG() {
        return TAG;
    }
    
    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }
    
    //
    // C++
    //
    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long ptr);
    
}
