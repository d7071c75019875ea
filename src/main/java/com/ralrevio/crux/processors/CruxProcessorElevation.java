/*
 * Wraps a native elevation processor. Each calculate call hands one sample of time, elevation,
 * speed and distance to native code, then unpacks the five doubles it returns into an immutable
 * CruxProcessorElevationResult. While CSV logging is on, calculate also fills and flushes one row
 * per call. startCsvLogging and stopCsvLogging open and close that log, and mCsv is the only Java
 * state they share.
 */
package com.ralrevio.crux.processors;

import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.io.IOException;

import app.log.CsvWriter;

public class CruxProcessorElevation extends CruxObject {

    private static final String TAG = "CruxProcessorElevation";

    /**
     * Null means no CSV logging, and setCsvCell then does nothing, so calculate behaves the same
     * with or without a log.
     */
    private CsvWriter mCsv = null;

    public static class CruxProcessorElevationResult {

        private final long mDeltaMs;
        private final double mDeltaAscentM;
        private final double mDeltaDescentM;

        private final double mGradeDeg;
        private final double mVertSpeedMps;

        private CruxProcessorElevationResult(long deltaMs, double deltaAscentM, double deltaDescentM,
                                             double gradeDeg, double vertSpeedMps) {
            mGradeDeg = gradeDeg;
            mVertSpeedMps = vertSpeedMps;

            mDeltaMs = deltaMs;
            mDeltaAscentM = deltaAscentM;
            mDeltaDescentM = deltaDescentM;
        }

        public double getDeltaAscentM() {
            return mDeltaAscentM;
        }

        public double getDeltaDescentM() {
            return mDeltaDescentM;
        }

        public long getDeltaMs() {
            return mDeltaMs;
        }

        public double getGradeDeg() {
            return mGradeDeg;
        }

        public double getVertSpeedMps() {
            return mVertSpeedMps;
        }
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }

    /**
     * When CRUX_OK is false, no native object is created or passed to initCppObj.
     */
    public CruxProcessorElevation() {
        if (!CRUX_OK)
            return;

        long cObj = create_cpp_obj();
        initCppObj(cObj);
    }

    /**
     * Cells set with flush false build up in the current row, and the one call with flush true
     * writes that row out.
     */
    private void setCsvCell(String column, Object value, boolean flush) {
        if (mCsv == null)
            return;

        mCsv.setValue(column, value);
        if (flush) {
            mCsv.flushRow();
        }
    }

    public CruxProcessorElevationResult calculate(long nowMs, double elevationM, double speedMps, double distanceM) {
        setCsvCell("timeMs", nowMs, false);
        setCsvCell("elevationM", elevationM, false);
        setCsvCell("speedMps", speedMps, false);
        setCsvCell("distanceM", distanceM, false);

        // Native code returns null on failure; otherwise the array is read by position as grade,
        // vertical speed, elapsed ms, ascent and descent.
        double[] results = calculate_elevation(mCppObj, nowMs, elevationM, speedMps, distanceM);

        if (results == null) {
            // The error row holds the four input cells and this marker, and none of the output
            // cells.
            setCsvCell("result", "error-in-crux_processor_elevation", true);
            return null;
        }

        double gradeDeg = results[0];
        double vertSpeedMps = results[1];
        // The cast truncates toward zero, so 999.9 becomes 999.
        long deltaMs = (long) results[2];
        double deltaAscentM = results[3];
        double deltaDescentM = results[4];

        setCsvCell("gradeDeg", gradeDeg, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        // Setting the last output column with flush true ends the row for a successful sample.
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        return new CruxProcessorElevationResult(deltaMs, deltaAscentM, deltaDescentM, gradeDeg, vertSpeedMps);
    }

    public void startCsvLogging(File csvFile) {
        // A second call while logging is active keeps the existing writer and file.
        if (mCsv != null)
            return;

        // These column names must match the ones calculate passes to setCsvCell.
        CsvWriter.CsvWriterBuilder csvBuilder = new CsvWriter.CsvWriterBuilder(csvFile, true);
        csvBuilder.add("timeMs");
        csvBuilder.add("elevationM");
        csvBuilder.add("speedMps");
        csvBuilder.add("distanceM");
        csvBuilder.add("result");
        csvBuilder.add("gradeDeg");
        csvBuilder.add("deltaAscentM");
        csvBuilder.add("deltaDescentM");
        csvBuilder.add("vertSpeedMps");

        try {
            mCsv = csvBuilder.build();
        } catch (IOException ioe) {
            // If the writer can't be built, mCsv stays null and logging stays off, and no error
            // reaches the caller.
            ioe.printStackTrace();
        }
    }

    public void stopCsvLogging() {
        if (mCsv == null)
            return;

        mCsv.close();
        // Clearing the field lets a later startCsvLogging open a new writer.
        mCsv = null;
    }

    // Native methods

    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long cObj);

    private native double[] calculate_elevation(long cObj, long ms, double elevationM, double speedMps, double distanceM);
}
