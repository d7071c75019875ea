/*
 * Fills the run history with the cached runs recorded in one pair of shoes. The shoes id comes
 * from the fragment arguments and also supplies the header, the export file name and the export
 * subject.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The run history of one pair of shoes: the runs of the run cache that were recorded with them.
 */
public final class ShoesFragment extends RunHistoryFragment {

    private int shoesId;

    @Override
    String getHeaderTitle() {
        return Shoes.getDisplayName(shoesId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is -2 when the arguments carry none.
        shoesId = new ShoesFragmentArgs(getArguments()).getShoesId();
    }

    @Override
    String getExportFileName() {
        // For example, shoesId 7 gives "Shoes-7.csv".
        return AppUtils.format("Shoes-%d.%s", shoesId, "csv");
    }

    @Override
    String getExportSubject() {
        return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("ShoesSng"), Shoes.getDisplayName(shoesId));
    }

    @Override
    void clearRuns() {
        super.clearRuns();
        ArrayList runs = RunCache.getRuns();
        // Newest first, as BikeRunsFragment lists a bike's runs.
        for (int i = runs.size() - 1; i >= 0; --i) {
            RunCache.Run run = (RunCache.Run) runs.get(i);
            // Competitor runs, those with a nonzero competitor id, are left out.
            if (run.getShoesId() == shoesId && run.getCompetitorId() == 0) {
                addRunIfValid(new ActionEvent(HistoryType.AllRuns, run.getRunId()));
            }
        }
        // The run states are refreshed once, after all matching runs have been added.
        updateRunStates();
    }

    static final class ShoesFragmentArgs extends LifecycleFragment.ModalArguments {

        ShoesFragmentArgs() {
        }

        ShoesFragmentArgs(Bundle bundle) {
            super(bundle);
        }

        int getShoesId() {
            return arguments.getInt(key("shoesID"), -2);
        }

        void setShoesId(int shoesId) {
            arguments.putInt(key("shoesID"), shoesId);
        }
    }
}
