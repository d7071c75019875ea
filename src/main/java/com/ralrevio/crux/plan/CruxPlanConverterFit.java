/*
 * Converts a FIT plan file into a plan file through one static native call, then maps the returned
 * int code to a CruxPlanFitConversionResult with FILE_ERROR as the fallback. No native object is
 * created, so onDestroyCppObj does nothing.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Utility class to convert a FIT plan file to a plan file.
 */
public class CruxPlanConverterFit extends CruxObject {
    private static final String TAG = "CruxPlanConverterFit";

    public static
    CruxPlanFitConversionResult convertToPlan(File inPlanFile, File outPlanFile) {
        return CruxPlanFitConversionResult.fromCode(convert_to_plan(inPlanFile.getAbsolutePath(), outPlanFile.getAbsolutePath()), CruxPlanFitConversionResult.FILE_ERROR);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // no op
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////////////////////////////////////////////////

    private static native int convert_to_plan(String inPath, String outPath);
}
