/*
 * Holds a lazily loaded, process-wide cache of path-only runs that were not imported, each
 * instance carrying one run's name, start, time zone, distance and ascent. The cache keeps three
 * views filled together by load: start-descending, name-sorted and by run ID. invalidatePaths
 * drops all three, and add, update and delete run notifications trigger it through the listener
 * set up in init. init also reconciles run paths when asked and restores the persisted selected
 * path. clear unsubscribes and drops the caches.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

final class PathStore {

    /**
     * Starts at -1 in init until the persisted value is read from the meter table.
     */
    private static int selectedPathId;
    private static DateFormat dateFormat;

    private static NotificationListener pathListener;
    private static ArrayList paths;
    private static ArrayList sortedPaths;
    private static SparseArray pathsById;

    /**
     * When set before init, init runs assignRunPaths once and resets the flag.
     */
    static boolean pendingReconcile = false;

    private int runId;
    private String name;
    private Timestamp startTime;
    private TimeZone timeZone;
    private double distance;
    private double ascent;

    static void init() {
        ApplicationLog.logDebug("Path init");

        selectedPathId = -1;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        // One listener serves all three notifications; assigning it here lets the next two
        // subscribe calls reuse it and lets clear unsubscribe it.
        EventHub.subscribe("RunAddRunNotification", pathListener = new NotificationListener() {
            @Override
            public void onNotification(String notification, Object publisherSender) {
                switch (notification) {
                    case "RunDeleteRunNotification":
                    case "RunUpdateRunNotification":
                    case "RunAddRunNotification": {
                        invalidatePaths();
                        break;
                    }
                }
            }
        });
        EventHub.subscribe("RunUpdateRunNotification", pathListener);
        EventHub.subscribe("RunDeleteRunNotification", pathListener);
        // perform reconciliation
        if (pendingReconcile) {
            assignRunPaths();
            pendingReconcile = false;
        }
        // The meter row with key 1 holds the selection that setSelectedPath persists.
        SQLStatement s = new SQLStatement("SELECT selectedPathID FROM meter WHERE key=1");
        s.step();
        selectedPathId = s.columnInt();
        s.close();
    }

    /**
     * selectedPathId is left as is; only the listener and the caches are dropped.
     */
    static void clear() {
        if (pathListener != null) {
            EventHub.unsubscribeAll(pathListener);
            pathListener = null;
        }
        paths = null;
        sortedPaths = null;
        pathsById = null;
        dateFormat = null;
    }

    // Links official runs to their routes, names path-only runs after their route
    // and detaches path-only runs from routes.
    private static void assignRunPaths() {
        SparseArray tempPaths = new SparseArray();
        // Runs are read in start-time order, which sets both the numbering of path names and which
        // official run a route keeps.
        SQLStatement s = new SQLStatement("SELECT runID, routeID, pathOnly, official FROM run ORDER BY startTime");
        SQLStatement uq = new SQLStatement("UPDATE route SET officialRunID=? WHERE routeID=?");
        while (s.step()) {
            int toid = s.columnInt();
            int troid = s.columnInt();
            boolean tpathonly = s.columnBoolean();
            boolean tofficial = s.columnBoolean();
            // Path-only run IDs are grouped by their current routeID before the cleanup below
            // rewrites it.
            if (tpathonly) {
                ArrayList pathsArray = (ArrayList) tempPaths.get(troid);
                if (pathsArray == null) {
                    pathsArray = new ArrayList<Integer>();
                    tempPaths.put(troid, pathsArray);
                }
                pathsArray.add(toid);
            }
            // Each official run overwrites its route's officialRunID, so with several official
            // runs the one that started last remains.
            if (tofficial) {
                uq.bindInt(toid);
                uq.bindInt(troid);
                uq.step();
                uq.deactivate();
            }
        }
        uq.close();
        s.close();
        SQLStatement s2 = new SQLStatement("UPDATE run SET pathname=? WHERE runID=?");
        for (int i = 0, maxi = tempPaths.size(); i < maxi; i++) {
            int troid = tempPaths.keyAt(i);
            String routeName;
            // Route ID 0 has no route row and gets the localized NewPath text instead.
            if (troid == 0) {
                routeName = AppUtils.getString("NewPath");
            } else {
                routeName = null;
                RouteStore r = RouteStore.getRoute(troid);
                if (r != null) {
                    routeName = r.getName();
                }
            }
            ArrayList pathsArray = (ArrayList) tempPaths.get(troid);
            // Several path-only runs on one route are numbered in start order, for example River
            // Loop 1, River Loop 2, River Loop 3; a lone run gets the route name unnumbered.
            if (pathsArray.size() > 1) {
                for (int pi = 0; pi < pathsArray.size(); pi++) {
                    int toid = (Integer) pathsArray.get(pi);
                    s2.bindString(AppUtils.format("%s %d", routeName, pi+1));
                    s2.bindInt(toid);
                    s2.step();
                    s2.deactivate();
                }
            } else {
                // if the list is 1, just set the good name as name
                int toid = (Integer) pathsArray.get(0);
                s2.bindString(routeName);
                s2.bindInt(toid);
                s2.step();
                s2.deactivate();
            }
        }
        s2.close();
        // clean up
        SQLStatement s4 = new SQLStatement("UPDATE run SET routeID=? WHERE pathOnly=1 AND import=0");
        s4.bindInt(-2);
        s4.step();
        s4.close();
        // Names changed, so the cached views are dropped and rebuilt on next access.
        invalidatePaths();
    }

    static ArrayList getSortedPaths() {
        if (sortedPaths == null)
            load();
        return sortedPaths;
    }

    static int getPathCount() {
        if (paths == null)
            load();
        return paths.size();
    }

    static PathStore getPathById(int pathid) {
        if (pathsById == null)
            load();
        return (PathStore) pathsById.get(pathid);
    }

    /**
     * All three views hold the same instances; paths and pathsById follow the query's newest-first
     * order, while sortedPaths is then re-sorted by name.
     */
    private static void load() {
        paths = new ArrayList();
        sortedPaths = new ArrayList();
        pathsById = new SparseArray();
        // The statement is a shared cached one, so it is deactivated rather than closed.
        SQLStatement s = SQLStatement.getCachedStatement("SELECT runID, startTime, startTimeZone, distance, ascent, pathname FROM run WHERE pathOnly=1 AND import=0 ORDER BY startTime DESC");
        while (s.step()) {
            PathStore p = new PathStore();
            p.runId = s.columnInt();
            p.startTime = s.columnUtcDate();
            p.timeZone = s.columnTimeZone();
            p.distance = s.columnDouble();
            p.ascent = s.columnDouble();
            p.name = s.columnString();
            paths.add(p);
            sortedPaths.add(p);
            pathsById.put(p.runId, p);
        }
        s.deactivate();
        // Names compare with the app's collator, and a null name sorts as an empty string.
        Collections.sort(sortedPaths, new PathNameComparator());
    }

    static int getSelectedPathId() {
        return selectedPathId;
    }

    static void saveDefaultPath(int pathId) {
        AppUtils.defaultPathId = pathId;
        AppUtils.defaultRouteId = -2;
        SQLStatement s = SQLStatement.getCachedStatement("UPDATE settings SET defaultPathID=?, defaultRouteID=? WHERE key=1");
        s.bindInt(AppUtils.defaultPathId);
        s.bindInt(AppUtils.defaultRouteId);
        s.step();
        s.deactivate();
    }

    /**
     * The notification goes out only if a cache had been loaded, so repeated invalidations without
     * a reload send just one.
     */
    static void invalidatePaths() {
        ArrayList oldPaths = PathStore.paths;
        PathStore.paths = null;
        sortedPaths = null;
        pathsById = null;
        if (oldPaths != null)
            EventHub.publish("PathsUpdatedNotification");
    }

    static void setSelectedPath(int id) {
        setSelectedPath(id, true);
    }

    /**
     * The ID is stored and announced without checking that it names a known path.
     */
    static void setSelectedPath(int id, boolean clearRoute) {
        selectedPathId = id;
        // Persist the selected path ID
        SQLStatement s = SQLStatement.getCachedStatement("UPDATE meter SET selectedPathID=? WHERE key=1");
        s.bindInt(selectedPathId);
        s.stepWithRetry(false);
        s.deactivate();

        // Log analytics & Notify
        PathStore path = PathStore.getPathById(selectedPathId);
        if (path != null) {
            ApplicationLog.logFormatted("Path setSelectedPath", "%s(%d)", path.name, path.runId);
            EventLoggerStubs.logScreen("ab_path_select");
        }
        EventHub.publish("PathSetSelectedPathNotification", path);

        // The route selection is reset to 0 only when one is set, which avoids an extra route
        // update.
        if (clearRoute) {
            if (RouteStore.getSelectedRouteId() != 0) {
                RouteStore.applySelectedRoute(0, false, false);
            }
        }
    }

    int getRunId() {
        return runId;
    }

    /**
     * Requires init to have created dateFormat; the label is the short start date, then distance
     * and ascent, each added only when above zero.
     */
    String formatLabel() {
        // dateFormat is shared by all paths, so each call sets this path's time zone before
        // formatting.
        dateFormat.setTimeZone(timeZone);
        String label = dateFormat.format(startTime);
        if (distance > 0) {
            label = AppUtils.concat(label, ", ", AppUtils.formatDistance(AppUtils.distanceUnit, distance, false, true, true));
        }
        if (ascent > 0) {
            label = AppUtils.concat(label, ", ", AppUtils.formatAltitude(AppUtils.distanceUnit, ascent, true, true));
        }
        return label;
    }

    String getName() {
        return name;
    }

    private static final class PathNameComparator implements Comparator {
        private static Collator collator;

        PathNameComparator() {
            // The collator is static and is replaced on every construction, which happens once per
            // load.
            collator = AppUtils.getCollator();
        }

        public int compareByName(PathStore lhs, PathStore rhs) {
            return collator.compare(lhs.name == null ? "" : lhs.name, rhs.name == null ? "" : rhs.name);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByName((PathStore) lhs, (PathStore) rhs);
        }
    }
}
