package com.ralrevio.crux.plan;

import android.util.Pair;

/**
 * The pair order is fixed: first is progress in seconds and second is the action value.
 */
public class CruxPlanGraphPoint extends Pair<Double, Double> {

    public CruxPlanGraphPoint(double progressSec, double actionValue) {
        super(progressSec, actionValue);
    }

    /**
     * @return action value of this graph point
     */
    public double getActionValue() {
        return second;
    }

    /**
     * @return time since start of this graph point (sec)
     */
    public double getProgressSec() {
        return first;
    }
}
