package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Plans tab's summary: one entry a plan, in the plans' order, totalling the runs of its
 * workouts. Each entry carries the plan's id as its type id and the plan's name as its name and
 * kind name; runs of no plan are left out.
 */
final class ActivityModel extends SortedRunCollector {

    /**
     * The collector sorts and merges its runs by this order, so runs of one plan become one entry.
     */
    ActivityModel() {
        super();
        Iterator it = runs.iterator();
        int index = 0;
        while (it.hasNext()) {
            RunSummary summary = (RunSummary) it.next();
            TrainingPlans plan = planOf(summary);
            if (plan == null) {
                it.remove();
                continue;
            }
            summary.typeId = plan.getPlanId();
            summary.name = summary.kindName = plan.getName().getString();
            summary.index = index++;
            summary.lastIndex = 0;
        }
    }

    /**
     * The plan that holds the run's own activity, or null.
     */
    private static TrainingPlans planOf(RunSummary summary) {
        TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(summary.previousRun.getId());
        return location != null ? location.getPlan() : null;
    }

    @Override
    public int compareRuns(RunSummary first, RunSummary second) {
        ArrayList plans = TrainingPlans.getPlans();
        return Integer.compare(plans.indexOf(planOf(first)), plans.indexOf(planOf(second)));
    }
}
