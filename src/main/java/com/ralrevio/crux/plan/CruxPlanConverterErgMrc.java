/*
 * Offers two static native calls. One tests whether a file is in ERG/MRC format; the other
 * converts it into an output plan file and maps the returned int to a
 * CruxPlanErgMrcConversionResult. No native object is created, so the destroy hook does nothing.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Utility class to convert an ERG or MRC plan file to a plan file.
 */
public class CruxPlanConverterErgMrc extends CruxObject {

    private static final String TAG = "CruxPlanConverterErgMrc";

    public static CruxPlanErgMrcConversionResult convertToPlan(File inPlanFile, File outPlanFile) {
        // Both files go to native code as absolute paths, and FILE_ERROR is the fallback result
        // that fromCode is given.
        return CruxPlanErgMrcConversionResult.fromCode(convert_to_plan(inPlanFile.getAbsolutePath(),
                outPlanFile.getAbsolutePath()), CruxPlanErgMrcConversionResult.FILE_ERROR);
    }

    public static boolean isFormat(File inPlanPathFile) {
        return is_format(inPlanPathFile.getAbsolutePath());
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

    private static native boolean is_format(String instring);

}
