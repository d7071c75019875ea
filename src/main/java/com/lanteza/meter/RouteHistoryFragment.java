/*
 * Fragment showing run history for one route, for all routes or for new routes, chosen by a route
 * id read from the fragment arguments in onCreate. That id drives the header title, the export
 * file name and subject, and which cached runs clearRuns adds back. RouteHistoryPrefs writes and
 * reads the id under the routeID key, and reading gives -2 when it is unset.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class RouteHistoryFragment extends RunHistoryFragment {
    // -2: not set, -1: all routes, 0: new route, otherwise a route id
    private int routeId;

    @Override
    String getHeaderTitle() {
        return this.routeId == -2
                ? null
                : com.lanteza.meter.RouteStore.getRouteName(this.routeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the other overrides read routeId; until then the field is 0.
        this.routeId = new RouteHistoryFragment.RouteHistoryPrefs(this.getArguments()).getRouteId();
    }

    @Override
    String getExportFileName() {
        int id = this.routeId;
        String routePart;
        // For example, id 17 gives Route-17.csv, -1 gives Route-All.csv and 0 gives
        // Route-New-Route.csv.
        if(id == -1) {
            routePart = "All";
        } else if(id == 0) {
            routePart = "New-Route";
        } else {
            routePart = com.lanteza.meter.AppUtils.format("%d", new Object[]{Integer.valueOf(this.routeId)});
        }

        return com.lanteza.meter.AppUtils.format("Route-%s.%s", new Object[]{routePart, "csv"}).replace(" ", "-");
    }

    @Override
    String getExportSubject() {
        return com.lanteza.meter.AppUtils.format("%s %s %s", new Object[]{com.lanteza.meter.AppUtils.getAppName(), com.lanteza.meter.AppUtils.localizedString("CSVHeaderRoute"), com.lanteza.meter.RouteStore.getRouteName(this.routeId)});
    }

    @Override
    void clearRuns() {
        super.clearRuns();
        ArrayList runs = RunCache.getRuns();

        // Walks the cached runs from last to first and keeps only runs whose competitor id is 0.
        // When routeId is -1 it keeps every such run, otherwise only runs on the same route, and
        // none when routeId is -2.
        for(int index = runs.size() - 1; index >= 0; --index) {
            RunCache.Run run = (RunCache.Run)runs.get(index);
            if(this.routeId == -1 && run.getCompetitorId() == 0 || this.routeId != -2 && run.getRouteId() == this.routeId && run.getCompetitorId() == 0) {
                HistoryType type;
                // Runs added from the all-routes view are tagged AllRuns; runs added for a single
                // route are tagged Best.
                if(this.routeId == -1) {
                    type = HistoryType.AllRuns;
                } else {
                    type = HistoryType.Best;
                }

                this.addRunIfValid(new com.lanteza.meter.ActionEvent(type, run.getRunId()));
            }
        }

        // Refreshes run states once, after all additions.
        this.updateRunStates();
    }

    static final class RouteHistoryPrefs extends com.lanteza.meter.LifecycleFragment.ModalArguments {
        RouteHistoryPrefs() {
        }

        RouteHistoryPrefs(Bundle bundle) {
            super(bundle);
        }

        static String getTitle() {
            return com.lanteza.meter.AppUtils.localizedString("History");
        }

        int getRouteId() {
            // Returns -2 when the arguments carry no route id.
            return this.arguments.getInt(this.key("routeID"), -2);
        }

        void setRouteId(int routeId) {
            this.arguments.putInt(this.key("routeID"), routeId);
        }
    }
}
