/*
 * Fills the run history with the runs of one competitor. onCreate reads the competitor id from the
 * fragment arguments, and clearRuns rebuilds the list from the run cache by that id. The header
 * title and the export subject use the competitor's display name; the export file name uses the
 * id.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The runs recorded against one competitor.
 */
public final class CompetitorHistoryFragment extends RunHistoryFragment {
    // -1 when no competitor was passed
    private int competitorId;

    /**
     * Null when no competitor has this id, so the header title is then null as well.
     */
    private String competitorName() {
        Competitor competitor = Competitor.findById(competitorId);
        return competitor != null ? competitor.getDisplayName() : null;
    }

    @Override
    String getHeaderTitle() {
        return competitorName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only after super.onCreate. Until then competitorId is 0, not -1.
        competitorId = new CompetitorHistoryPrefs(getArguments()).getCompetitorId();
    }

    @Override
    String getExportFileName() {
        // For example, competitor 3 gives "Competitor-3.csv".
        return AppUtils.format("Competitor-%d.%s", competitorId, "csv");
    }

    @Override
    String getExportSubject() {
        return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("TabCompetitors"), competitorName());
    }

    @Override
    void clearRuns() {
        super.clearRuns();
        ArrayList runs = RunCache.getRuns();
        // Walks the cache from the end, so runs are added in reverse cache order. With id -1
        // nothing matches and the list stays empty.
        for (int i = runs.size() - 1; i >= 0; --i) {
            RunCache.Run run = (RunCache.Run) runs.get(i);
            // -2 lists the runs with any competitor, as Route.countRuns counts them.
            if (competitorId == -2 ? run.getCompetitorId() != 0 : competitorId != -1 && run.getCompetitorId() == competitorId) {
                addRunIfValid(new ActionEvent(HistoryType.AllRuns, run.getRunId()));
            }
        }
        updateRunStates();
    }

    static final class CompetitorHistoryPrefs extends LifecycleFragment.ModalArguments {

        CompetitorHistoryPrefs() {
        }

        CompetitorHistoryPrefs(Bundle bundle) {
            super(bundle);
        }

        static String getTitle() {
            return AppUtils.localize("History");
        }

        int getCompetitorId() {
            // Gives -1 when the arguments carry no competitor id.
            return arguments.getInt(key("competitorID"), -1);
        }

        void setCompetitorId(int competitorId) {
            arguments.putInt(key("competitorID"), competitorId);
        }
    }
}
