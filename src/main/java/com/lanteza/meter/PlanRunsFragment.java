/*
 * A run-history screen limited to one training plan. onCreate must run first: it reads the plan id
 * from the fragment arguments, and the header title, export file name and export subject are all
 * built from that id. clearRuns refills the list with the runs whose activity belongs to the plan
 * and whose competitor id is 0.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class PlanRunsFragment extends RunHistoryFragment {

    private int planId;

    @Override
    String getHeaderTitle() {
        // Returns null as the title when no plan has this id.
        TrainingPlans record = TrainingPlans.getPlanById(planId);
        return record != null ? record.getName().getString() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlanArgs args = new PlanArgs(getArguments());
        planId = args.getPlanId();
    }

    @Override
    String getExportFileName() {
        // For plan 7 this gives "Plan-7.csv"; any spaces the formatted text contains become
        // hyphens.
        return AppUtils.format("Plan-%d.%s", planId, "csv").replace(" ", "-");
    }

    @Override
    String getExportSubject() {
        TrainingPlans record = TrainingPlans.getPlanById(planId);
        // The plan name is appended only when the plan still exists; otherwise the subject is just
        // the app name and "Plan".
        if (record != null)
            return AppUtils.format("%s %s %s", AppUtils.appName(), AppUtils.localized("Plan"), record.getName().getString());
        return AppUtils.format("%s %s", AppUtils.appName(), AppUtils.localized("Plan"));
    }

    static final class PlanArgs extends LifecycleFragment.ModalArguments {

        PlanArgs(Bundle source) {
            super(source);
        }

        PlanArgs() { }

        static String getTitle() { return AppUtils.localized("History"); }

        /**
         * Yields 0 when the arguments hold no plan id.
         */
        int getPlanId() { return arguments.getInt(key("planID"),0); }

        void setPlanId(final int newValue) { arguments.putInt(key("planID"),newValue); }
    }

    @Override
    void clearRuns() {
        super.clearRuns();
        // The WHERE clause on planActivity.planID keeps only runs with a matching plan activity;
        // the second bound value sets competitorID to 0.
        SQLStatement statement = SQLStatement.getCachedStatement("SELECT runID FROM run LEFT JOIN planActivity ON run.activityID=planActivity.activityID WHERE planActivity.planID=? AND competitorID=?");
        statement.bindInt(planId);
        statement.bindInt(0);
        while (statement.step()) {
            final int runId = statement.columnInt();
            addRunIfValid(new ActionEvent(HistoryType.Best, runId));
        }
        // Deactivated only after every row has been stepped through.
        statement.deactivate();
    }
}
