/*
 * Java handle for a native JSON decoder: the constructor creates the native object and hands its
 * handle to CruxObject, and onDestroyCppObj frees that handle through the matching native call.
 */
package com.ralrevio.crux.codecs.json;

import com.ralrevio.crux.CruxObject;

public class CruxJsonDecoder extends CruxObject {
    private static final String TAG = "CruxJsonDecoder";

    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxJsonDecoder() {
        super();
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long cppObj);

}
