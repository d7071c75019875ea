/*
 * Keeps comparison ranks in one key-to-rank table. load either stores None for a non-route id or
 * merges a route's rankings once, and valueFor reads the table, returning null for an unknown key.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Maps keys to comparison ranks, loading the rankings of each route once.
 */
final class SensorDataMap {
    private final SparseArray valuesByKey = new SparseArray();
    private final Set loadedSources = new HashSet();

    void load(int metricID, int id) {
        if (!RouteStore.isRouteId(id)) {
            valuesByKey.put(metricID, ComparisonRank.None);
        } else {
            // A route whose rankings were already merged is skipped. Routes that were missing or
            // not enabled are never recorded, so they are checked again on the next call.
            if (loadedSources.contains(id)) {
                return;
            }

            var route = RouteStore.getRoute(id);
            if (route != null && route.isBmwEnabled()) {
                int runId = RouteStore.getFirstRunActivityId(id);
                var a = UserActivity.getById(runId);
                // Whether the route's first run activity is speed-based selects which rankings are
                // fetched. Ranking keys overwrite any rank already stored under the same key.
                boolean isSpeedActivity = a.isSpeedBased();
                SparseArray map = RouteStore.getRankings(id, isSpeedActivity);
                if (map != null) {
                    int size = map.size();
                    for (int i = 0; i < size; ++i) {
                        int key = map.keyAt(i);
                        var value = (ComparisonRank) map.get(key);
                        valuesByKey.put(key, value);
                    }
                }
                loadedSources.add(id);
            }
        }
    }

    ComparisonRank valueFor(int key) {
        return (ComparisonRank) valuesByKey.get(key);
    }
}
