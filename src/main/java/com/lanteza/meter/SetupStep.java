/*
 * Defines the base class for setup steps: a StepType code table, a factory for the ordered step
 * list and a per-instance done flag. createSteps always returns the same five concrete steps in a
 * fixed order. markDone sets only the in-memory flag, while launch records the step's key in
 * DoneFlagStore and leaves done unchanged.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.EnumSet;

abstract class SetupStep {

    enum StepType {

        None(0),
        WelcomeFree(1),
        BuyElite(2),
        WelcomeElite(3),
        Share(4),
        ShareHealth(5),
        Profile(6),
        Friends(7),
        PermissionLocation(8),
        PermissionMotion(9),
        PermissionNotifications(10),
        PermissionSiri(11),
        Battery(12);

        /**
         * Maps an int code to its constant and is filled once in the static block.
         */
        private static final SparseArray BY_CODE = new SparseArray();

        // the first constant registered for a code wins
        static {

            // EnumSet.allOf iterates in declaration order, so if two constants shared a code, the
            // earlier one would stay; the codes here run uniquely from 0 to 12.
            for (var s : EnumSet.allOf(StepType.class))

                if (BY_CODE.get(s.getCode()) == null)

                    BY_CODE.put(s.getCode(), s);
        }

        private final int code;

        StepType(int code) { this.code = code; }

        int getCode() { return code; }
    }

    /**
     * A class-wide flag shared by every step instance.
     */
    static boolean shown;

    /**
     * Set only by markDone, and it starts false for each new instance.
     */
    private boolean done;

    static ArrayList createSteps() {

        // The list order is the order in which the steps are added below.
        var steps = new ArrayList();

        steps.add(new WelcomeFreeSetupStep());

        steps.add(new SetupBuyEliteStep());

        steps.add(new SetupWelcomeEliteStep());

        steps.add(new ShareSetupStep());

        steps.add(new FinalSetupStep());

        return steps;
    }

    abstract String getKey();

    abstract StepType getStepType();

    abstract boolean isRequired();

    abstract Fragment createFragment();

    boolean isDone() { return done; }

    String getTitle() { return null; }

    void markDone() { done = true; }

    void launch() { DoneFlagStore.markDone(getKey()); }

    String getSubtitle() { return null; }
}
