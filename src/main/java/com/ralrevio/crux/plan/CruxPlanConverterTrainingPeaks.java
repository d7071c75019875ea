/*
 * Wraps a native converter that reads a summary file and a details file and writes the converted
 * plan to an output file. The constructor stores the three files and creates the native object,
 * whose handle the base class keeps as mCppObj. convertSync passes that handle with the files'
 * paths to native convert, and onDestroyCppObj frees the same handle.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTrainingPeaks extends CruxObject {
    private static final String TAG = "CruxPlanConverterTrainingPeaks";

    //*************************************************************************************************
    // Lifecycle
    //*************************************************************************************************

    private final File mSummaryFile;

    private final File mDetailsFile;

    private final File mOutFile;

    public CruxPlanConverterTrainingPeaks(File summaryFile, File detailsFile, File outFile) {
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
        // Paths are passed as getPath returns them, without resolving to absolute form. The call
        // blocks the calling thread and returns whatever boolean the native converter reports.
        return convert(mCppObj, 
                mSummaryFile.getPath(),
                mDetailsFile.getPath(),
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
            String detailsFilepath, String outFilepath);
}
