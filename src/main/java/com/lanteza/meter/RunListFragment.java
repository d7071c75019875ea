/*
 * Run-history screen limited to the run IDs and header title carried in its argument Bundle.
 * onCreate copies both out through RunListArgs, and clearRuns rebuilds the list from the IDs. The
 * title also names the CSV export and its subject line.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Shows a list of the runs whose IDs are passed in the arguments.
 */
public final class RunListFragment extends RunHistoryFragment {

    private String headerTitle;
    /**
     * Boxed Integer run IDs, unboxed in clearRuns. This stays null until onCreate runs.
     */
    private ArrayList runIds;

    @Override
    String getHeaderTitle() {
        return headerTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RunListArgs args = new RunListArgs(getArguments());

        runIds = args.getRunIds();
        headerTitle = args.getHeaderTitle();
    }

    @Override
    String getExportFileName() {
        // Spaces become hyphens after formatting, so a title of "Long Runs" gives "Long-Runs.csv".
        return AppUtils.formatText("%s.%s", headerTitle, "csv").replace(" ", "-");
    }

    @Override
    String getExportSubject() {
        return AppUtils.formatText("%s %s", AppUtils.getAppName(), headerTitle);
    }

    @Override
    void clearRuns() {
        super.clearRuns();

        // Add an entry for each run ID from the arguments
        for (int runId : (ArrayList<Integer>) runIds) {
            // Each ID is wrapped as an AllRuns event and handed to addRunIfValid.
            addRunIfValid(new ActionEvent(HistoryType.AllRuns, runId));
        }

        // Run states are updated once, after every ID has been added.
        updateRunStates();

    }

    /**
     * Reads and writes the title and ID list under names built by key(), so each getter and its
     * setter use the same key string.
     */
    static final class RunListArgs extends ModalArguments {

        String getHeaderTitle() {
            return arguments.getString(key("headerTitle"));
        }

        ArrayList getRunIds() {
            return arguments.getIntegerArrayList(key("runIDArray"));
        }

        void setHeaderTitle(String value) {
            arguments.putString(key("headerTitle"), value);
        }

        void setRunIds(ArrayList value) {
            arguments.putIntegerArrayList(key("runIDArray"), value);
        }

        static String getRunCountKey() {
            return AppUtils.getLocalizedString("StatsItemRunCount");
        }

        RunListArgs(Bundle arguments) {
            super(arguments);
        }

        RunListArgs() {
        }
    }

}
