/*
 * Lists and exports the run history of a single bike. onCreate reads the bike id from the fragment
 * arguments through BikePrefs. The header title, export file name, export subject and the run
 * filter in clearRuns all use that one id.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class BikeRunsFragment extends RunHistoryFragment {

    /**
     * Set in onCreate. Before that it holds the Java default 0. BikePrefs yields -2 when the
     * arguments carry no bike id.
     */
    private int bikeId;

    @Override
    String getHeaderTitle() {
        return Bike.getBikeName(bikeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bikeId = new BikePrefs(getArguments()).getBikeId();
    }

    @Override
    String getExportFileName() {
        // Spaces are turned into hyphens after formatting, so bike id 7 gives Bike-7.csv.
        return AppUtils.format("Bike-%d.%s", bikeId, "csv").replace(" ", "-");
    }

    @Override
    String getExportSubject() {
        final String appName = AppUtils.getAppName();
        final String bikeHistory = AppUtils.localize("BikeSng");
        final String bikeName = Bike.getBikeName(bikeId);
        return AppUtils.format("%s %s %s", appName, bikeHistory, bikeName);
    }

    @Override
    void clearRuns() {
        // After the base reset, the list is rebuilt from RunCache, and updateRunStates is called
        // once after every matching run has been added.
        super.clearRuns();
        final ArrayList runs = RunCache.getRuns();
        // Walks the cached runs from last to first. A run is kept when getBikeId() equals
        // bikeId and its competitor id is 0.
        for (int i = runs.size() - 1; i >= 0; --i) {
            final RunCache.Run run = (RunCache.Run) runs.get(i);
            if (run.getBikeId() == bikeId && run.getCompetitorId() == 0) {
                addRunIfValid(new ActionEvent(HistoryType.AllRuns, run.getRunId()));
            }
        }
        updateRunStates();
    }

    static final class BikePrefs extends LifecycleFragment.ModalArguments {

        BikePrefs() {
        }

        static String historyTitle() {
            return AppUtils.localize("History");
        }

        int getBikeId() {
            // Returns -2 when the arguments have no bike id key.
            return arguments.getInt(key("bikeID"), -2);
        }

        void setBikeId(int bId) {
            arguments.putInt(key("bikeID"), bId);
        }

        BikePrefs(Bundle b) {
            super(b);
        }
    }
}
