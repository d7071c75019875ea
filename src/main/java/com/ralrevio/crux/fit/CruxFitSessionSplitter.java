/*
 * Runs a native splitter over the FIT file at an input path and writes into an output directory,
 * either blocking through splitFile or on a background task through splitFileAsync. The native
 * object lives from the constructor until onDestroyCppObj, and mTask holds at most one running
 * async split.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import app.log.LogHelper;
import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

public class CruxFitSessionSplitter extends CruxObject {

    private static final String TAG = "CruxFitSessionSplitter";

    protected String TAG() {
        return TAG;
    }

    public CruxFitSessionSplitter(String inputFilePath, String outputDirPath) {
        initCppObj(create_cpp_obj(inputFilePath, outputDirPath));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public boolean splitFile() {
        return parse_all(mCppObj);
    }

    /**
     * A callback allowing the CruxFitSessionSplitter to notify the task runner that splitting has
     * completed.
     */
    public interface CruxFitSessionSplitterCallback {
        void onComplete(boolean err);
    }

    // Async handling
    private TimedAsyncTask mTask = null;

    @SuppressLint("StaticFieldLeak")
    public void splitFileAsync(final CruxFitSessionSplitterCallback callback) {

        // While a split is still pending, further calls only log and return, so their callbacks
        // never run.
        if (mTask != null) {
            LogHelper.info(TAG, "splitFileAsync busy");
            return;
        }
        mTask = new TimedAsyncTask(TAG, "splitFileAsync") {

            @Override
            protected Object onBackground(Object[] params) {
                return splitFile();
            }

            @Override
            protected void onComplete(Object result, boolean cancelled) {
                // A null background result is reported as false.
                Boolean err = (result == null) ? Boolean.FALSE : (Boolean) result;
                // Cleared before calling back, so the callback can start another split without
                // hitting the busy check above.
                mTask = null;
                callback.onComplete(err);
            }
        }.start(new Void[0]);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj(String inputDir, String outputDir);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean parse_all(long cppObj);

}
