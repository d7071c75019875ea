/*
 * Exports path-only runs as a CSV file named Paths.csv. The subject is the app name followed by
 * the localized word for Paths.
 */
package com.lanteza.meter;

final class PathsExportTask extends RunHistoryFragment {

    @Override
    String getExportFileName() {
        return AppUtils.format("Paths.%s", "csv");
    }

    @Override
    String getExportSubject() {
        return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("Paths"));
    }

    @Override
    void clearRuns() {
        super.clearRuns();
        // Rebuilds the list from path-only, non-imported runs, newest start time first.
        // addRunIfValid decides which rows are kept.
        SQLStatement st = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE pathOnly=1 AND import=0 ORDER BY startTime DESC");
        while (st.step()) {
            int runId = st.columnInt();
            ActionEvent action = new ActionEvent(HistoryType.AllPaths, runId);
            action.setPathOnly(true);
            addRunIfValid(action);
        }
        st.deactivate();
    }
}
