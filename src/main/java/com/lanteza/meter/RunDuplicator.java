package com.lanteza.meter;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Copies a stored run, with every row recorded for it, under a new run id, and opens the copy.
 */
abstract class RunDuplicator {
    /**
     * The tables whose rows belong to one run by its runID.
     */
    private static final String[] sampleTables = {"coordinate", "altitude", "heartRateData", "sensorData", "stepData",
            "runInterval", "runState", "stopDetection", "stepStopDetection", "bikeSpeedStopDetection", "temperature"};

    private RunDuplicator() {
    }

    /**
     * Returns the copy's id, or -1 when the run is not stored.
     */
    static int duplicate(int runId, Context context) {
        if (!ActivityStore.exists(runId)) {
            return -1;
        }
        SQLStatement.beginTransaction();
        String runColumns = columnsOf("run", "runID", "uuid");
        SQLStatement stmt = new SQLStatement("INSERT INTO run (" + runColumns + ", uuid) SELECT " + runColumns + ", ? FROM run WHERE runID=?");
        stmt.bindString(UUID.randomUUID().toString());
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        int copyId = SQLStatement.lastInsertRowId();
        for (String table : sampleTables) {
            String columns = columnsOf(table, "runID");
            stmt = new SQLStatement("INSERT INTO " + table + " (runID, " + columns + ") SELECT ?, " + columns + " FROM " + table + " WHERE runID=?");
            stmt.bindInt(copyId);
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
        SQLStatement.endTransactionIfOutermost();
        NotificationCenter.publish("RunAddRunNotification", copyId);

        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(copyId);
        RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
        intent.setRunIds(ids);
        intent.setRunIndex(0);
        intent.start(context);
        return copyId;
    }

    /**
     * The table's column names joined by commas, leaving out the given ones.
     */
    private static String columnsOf(String table, String... skipped) {
        StringBuilder columns = new StringBuilder();
        SQLStatement stmt = new SQLStatement("PRAGMA table_info(" + table + ")");
        while (stmt.step()) {
            stmt.skipColumn();
            String name = stmt.columnString();
            boolean skip = false;
            for (String column : skipped) {
                skip |= column.equalsIgnoreCase(name);
            }
            if (!skip) {
                columns.append(columns.length() == 0 ? "" : ", ").append(name);
            }
        }
        stmt.close();
        return columns.toString();
    }
}
