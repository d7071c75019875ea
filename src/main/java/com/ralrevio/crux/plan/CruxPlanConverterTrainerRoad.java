/*
 * Wraps a native converter that takes a summary file and a details file, plus a temporary file
 * path, and writes its result to an output file. The constructor stores the four files and creates
 * the native object, whose handle the base class holds as mCppObj. convertSync hands that handle
 * and the four paths to the native convert call, and onDestroyCppObj releases the handle.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTrainerRoad extends CruxObject {
    private static final String TAG = "CruxPlanConverterTrainerRoad";

    //*************************************************************************************************
    // Lifecycle
    //*************************************************************************************************

    private final File mSummaryFile;

    private final File mDetailsFile;

    private final File mTmpFile;

    private final File mOutFile;

    public CruxPlanConverterTrainerRoad(File summaryFile, File detailsFile, File tmpFile,
            File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mTmpFile = tmpFile;
        mOutFile = outFile;

        // The handle returned here is the one later passed to convert and to destroy_cpp_obj, so
        // the native object lives until the base class destroys it.
        initCppObj(create_cpp_obj());
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    //*************************************************************************************************
    // methods
    //*************************************************************************************************

    public boolean convertSync() {
        // Paths go across exactly as getPath gives them, so relative paths stay relative. The call
        // blocks the calling thread and returns the native result unchanged, and a null File would
        // throw NullPointerException here.
        return convert(mCppObj,
                mSummaryFile.getPath(),
                mDetailsFile.getPath(),
                mTmpFile.getPath(),
                mOutFile.getPath());
    }

    //*************************************************************************************************
    // CruxObject Impl
    //*************************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object created in the constructor, using the handle the base class
        // passes in.
        destroy_cpp_obj(cppObj);
    }

    //*************************************************************************************************
    // Native
    //*************************************************************************************************

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native boolean convert(long cppObj, String summaryFilepath,
            String detailsFilepath, String tmpFilepath, String outFilepath);
}
