/*
 * Wraps a native converter that reads a summary file and a details file and writes the converted
 * plan to an output file. The constructor stores the three files and creates the native object,
 * whose handle the base class keeps as mCppObj. convertSync passes that handle and the files'
 * absolute paths to the native convert call, and onDestroyCppObj releases the same handle.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTodaysPlan extends CruxObject {
    private static final String TAG = "CruxPlanConverterTodaysPlan";

    //*************************************************************************************************
    // Lifecycle
    //*************************************************************************************************

    private final File mSummaryFile;

    private final File mDetailsFile;

    private final File mOutFile;

    public CruxPlanConverterTodaysPlan(File summaryFile, File detailsFile, File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        // The handle returned here is the one later passed to convert and to destroy_cpp_obj.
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
        // Runs on the calling thread and blocks until the native call returns its true or false
        // result. Relative files are resolved against the process working directory before the
        // paths cross to native code.
        return convert(mCppObj,
                mSummaryFile.getAbsolutePath(),
                mDetailsFile.getAbsolutePath(),
                mOutFile.getAbsolutePath());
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
            String detailsFilepath, String outFilepath);
}
