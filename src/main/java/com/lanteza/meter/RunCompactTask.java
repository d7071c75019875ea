package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Applies one maintenance action to the sample data of every stored run: compacting it,
 * removing the compact copies, or restoring the sample rows from them.
 */
final class RunCompactTask {

    abstract static class CompactCallback {
        abstract void onFinished();
    }

    private final CompactAction action;
    private boolean compactFlag;
    private boolean showProgress;
    private boolean titleOverride;
    private CompactCallback callback;

    RunCompactTask(CompactAction action) {
        this.action = action;
    }

    /**
     * Compacting deletes the sample rows it compacted, and the database is vacuumed after the
     * action, which gives back their space.
     */
    void setCompactFlag(boolean compact) {
        compactFlag = compact;
    }

    /**
     * Logs each run as it is done.
     */
    void setShowProgress(boolean show) {
        showProgress = show;
    }

    /**
     * Logs under the app's name rather than the task's.
     */
    void setTitleOverride(boolean override) {
        titleOverride = override;
    }

    void setCallback(CompactCallback callback) {
        this.callback = callback;
    }

    void start() {
        ArrayList<Integer> runIds = new ArrayList<>();
        SQLStatement stmt = new SQLStatement("SELECT runID FROM run ORDER BY runID");
        while (stmt.step()) {
            runIds.add(stmt.columnInt());
        }
        stmt.close();
        String title = titleOverride ? AppUtils.getAppName() : "RunCompactTask";
        int done = 0;
        for (int runId : runIds) {
            RunDataMaintenance maintenance = new RunDataMaintenance(runId);
            maintenance.setCompactEnabled(compactFlag);
            switch (action) {
                case Compact:
                    maintenance.compactRun();
                    break;
                case CompactIfCompact:
                    if (RunDataMaintenance.hasCompactVersion(runId)) {
                        maintenance.compactRun();
                    }
                    break;
                case RemoveCompactData:
                    maintenance.removeCompactData();
                    break;
                case RestoreRecords:
                    maintenance.restoreRecords();
                    break;
                default:
                    break;
            }
            done++;
            if (showProgress) {
                ApplicationLog.logFormatted(title, "%s %d of %d", RunDataMaintenance.describeAction(action), done, runIds.size());
            }
        }
        closeDatabases();
        if (compactFlag) {
            SQLStatement.vacuum();
        }
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Finalizes the statements that the maintenance left open.
     */
    static void closeDatabases() {
        SQLStatement.resetAllStatements();
    }
}
