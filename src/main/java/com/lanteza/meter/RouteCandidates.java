/*
 * At construction, builds and sorts a list of leaderboard entries to compare with one activity
 * over startValue to endValue. The activity itself is added first. If the activity's sport value
 * is a route id with a stored route, the route's ranked runs and competitor runs are added as
 * well, and each run id is added at most once. The list is then sorted with speed-based and
 * pace-based comparators. In fastest-average rank mode these order by speed descending or pace
 * ascending; otherwise both use the entries' natural order.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

final class RouteCandidates {
    private final int activityId;
    private final double startValue;
    private final ArrayList candidates;
    /**
     * Maps run id to its added entry, so addCandidate can skip ids it already holds.
     */
    private final SparseArray candidatesById;
    private final double endValue;
    private final boolean insertHiddenRuns;
    private final RouteStore runInfo;
    /**
     * An empty LapColumnIndexes until the route ranking replaces it in buildCandidates.
     */
    private LapColumnIndexes selected;
    private final int sport;
    private final UserActivity units;

    /**
     * In fastest-average mode, lower pace values sort first; in any other mode the order comes
     * from LeaderboardEntry.compareTo.
     */
    private static final class AscendingComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareRoutes((LeaderboardEntry) first, (LeaderboardEntry) second);
        }

        public int compareRoutes(LeaderboardEntry leaderboardEntry, LeaderboardEntry leaderboardEntry2) {
            // The rank mode is read on every comparison, so the mode in force during the sort
            // decides the order.
            if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage) {
                return Double.compare(leaderboardEntry.getPaceValue(), leaderboardEntry2.getPaceValue());
            }
            return leaderboardEntry.compareTo(leaderboardEntry2);
        }
    }

    /**
     * In fastest-average mode the arguments are swapped so that higher speed sorts first; in other
     * modes the order matches the pace comparator.
     */
    private static class DescendingComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareRoutes((LeaderboardEntry) first, (LeaderboardEntry) second);
        }

        public int compareRoutes(LeaderboardEntry leaderboardEntry, LeaderboardEntry leaderboardEntry2) {
            if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage) {
                return Double.compare(leaderboardEntry2.getSpeedValue(), leaderboardEntry.getSpeedValue());
            }
            return leaderboardEntry.compareTo(leaderboardEntry2);
        }
    }

    /**
     * Builds and sorts the list immediately. startValue and endValue are passed to every entry created.
     */
    RouteCandidates(int activityId, double startValue, double endValue, boolean insertHiddenRuns) {
        this.activityId = activityId;
        this.startValue = startValue;
        this.endValue = endValue;
        this.insertHiddenRuns = insertHiddenRuns;
        this.sport = ActivityStore.getSport(activityId);
        this.runInfo = RouteStore.getRoute(this.sport);
        this.units = ActivityStore.getActivity(activityId);
        this.candidates = new ArrayList();
        this.candidatesById = new SparseArray();
        this.selected = new LapColumnIndexes();
        buildCandidates();
    }

    /**
     * A null from LeaderboardEntry.create is not recorded, so a later call with the same id tries
     * again.
     */
    private void addCandidate(int i) {
        if (this.candidatesById.get(i) == null) {
            LeaderboardEntry create = LeaderboardEntry.create(i, this.startValue, this.endValue);
            if (create != null) {
                this.candidates.add(create);
                this.candidatesById.put(i, create);
            }
        }
    }

    private void buildCandidates() {
        // The activity is added first, but the final sort decides where it ends up.
        addCandidate(this.activityId);
        if (RouteStore.isRouteId(this.sport)) {
            RouteStore routeStore = this.runInfo;
            if (routeStore != null) {
                // With isBmwEnabled, the ranking's speed, time and altitude run ids are each added
                // when valid. addCandidate ignores any id that repeats the activity or another
                // ranked run.
                if (routeStore.isBmwEnabled()) {
                    this.selected = RouteStore.getRunRanking(this.sport, this.units.isSpeedBased(), this.insertHiddenRuns);
                    if (ActivityStore.isValidId(this.selected.getSpeedIndex())) {
                        addCandidate(this.selected.getSpeedIndex());
                    }
                    if (ActivityStore.isValidId(this.selected.getTimeIndex())) {
                        addCandidate(this.selected.getTimeIndex());
                    }
                    if (ActivityStore.isValidId(this.selected.getAltitudeIndex())) {
                        addCandidate(this.selected.getAltitudeIndex());
                    }
                }
                if (this.runInfo.isCompetitorsEnabled()) {
                    // A null list of competitor ids adds nothing.
                    ArrayList runIdsForRoute = RouteStore.getCompetitorRunIds(this.sport);
                    if (runIdsForRoute != null) {
                        Iterator it = runIdsForRoute.iterator();
                        while (it.hasNext()) {
                            addCandidate(((Integer) it.next()).intValue());
                        }
                    }
                }
            }
        }
        // Speed-based activities use the speed comparator; all others use the pace comparator.
        if (this.units.isSpeedBased()) {
            Collections.sort(this.candidates, new DescendingComparator());
        } else {
            Collections.sort(this.candidates, new AscendingComparator());
        }
    }

    /**
     * Returns the list this object holds, not a copy.
     */
    ArrayList getCandidates() {
        return this.candidates;
    }

    LapColumnIndexes getSelected() {
        return this.selected;
    }
}
