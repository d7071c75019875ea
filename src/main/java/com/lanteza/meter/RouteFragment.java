/*
 * Lets the user pick a route from a one-column table whose row 0 is "new route" and whose later
 * rows follow RouteStore.getRoutes. Tapping a row updates selectedRouteId and the result, moves
 * the checkmark, can attach the route to a run and save it as default, then commitSelection can
 * select it and, in modal use, finish the activity with the result. Long presses on route rows
 * open an edit/delete menu handled by RouteActionListener, and the Add menu item opens route
 * settings for a new route.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public final class RouteFragment extends GridPaneFragment {
    /**
     * 0 means the "new route" row is checked; this id is also what goes into routeResult.
     */
    int selectedRouteId;
    int routeForRunId;
    /**
     * When set, commitSelection passes the selection to RouteStore.selectRoute.
     */
    private boolean setSelectedRoute;
    /**
     * When set, each tap saves the chosen route as the default.
     */
    private boolean setDefaultRoute;
    /**
     * Result holder that setSelectedRouteId writes to; it must exist before setSelectedRouteId is
     * called, which onCreate makes sure of.
     */
    private SelectRouteActivity.SelectRouteReader routeResult;

    // Row 0 is the "new route" entry, so route rows are shifted by one.
    final int toRowIndex(int routeIndex) {
        return routeIndex + 1;
    }

    /**
     * Inverse of toRowIndex: row 3 maps to route index 2.
     */
    private int toListIndex(int rowIndex) {
        return rowIndex - 1;
    }

    private void bindRouteRow(TableViewCell cell, int section, int row) {
        // The "new route" row is checked only while selectedRouteId is 0.
        if (row == 0) {
            cell.setText(AppUtils.getString("SelectRouteNewRoute"));
            cell.setTextFont(AppUtils.createHighlightFont(16.0f, true));
            cell.setAccessoryType(selectedRouteId == 0 ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
            return;
        }
        ArrayList routes = RouteStore.getRoutes();
        RouteStore route = (RouteStore) routes.get(toListIndex(row));
        cell.setText(RouteStore.getRouteName(route.getId()));
        cell.setTextFont(AppUtils.createFont(16.0f, true));
        cell.setAccessoryType(route.getId() == selectedRouteId ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    void onFirstStart() {
        commitSelection();
    }

    @Override
    void onFirstResume() {
        commitSelection();
    }

    @Override
    void markResumed() {
        super.markResumed();
        // Scrolling happens only for an id that RouteStore.isRouteId accepts and that is found in
        // the current list.
        if (!RouteStore.isRouteId(selectedRouteId)) {
            return;
        }
        ArrayList routes = RouteStore.getRoutes();
        int listIndex = -1;
        int routeIndex = 0;
        while (true) {
            if (routeIndex >= routes.size()) {
                break;
            }
            if (((RouteStore) routes.get(routeIndex)).getId() == selectedRouteId) {
                listIndex = routeIndex;
                break;
            }
            routeIndex++;
        }
        if (listIndex >= 0) {
            getGridView().scrollToRow(0, toRowIndex(listIndex), true);
        }
    }

    private void finishWithResult() {
        // Only a modal fragment returns a result and closes its activity; without an activity
        // nothing happens.
        if (!isModal()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent data = routeResult.toIntent();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    private void commitSelection() {
        if (setSelectedRoute) {
            // The second argument is true only while the recording state is Ready.
            RouteStore.selectRoute(selectedRouteId, RunModel.getState() == RecordingState.Ready);
        }
        finishWithResult();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    // One row per route plus the "new route" row.
    @Override
    int getColumnWidth(int section) {
        return RouteStore.getRouteCount() + 1;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    TableViewCell adjustItem(int section, int row, TableViewCell view) {
        // Reuses the given cell when there is one, then binds it for the row.
        if (view == null) {
            view = new TableViewCell(getContext());
        }
        bindRouteRow(view, section, row);
        return view;
    }

    @Override
    void applyItem(int section, int row, TableViewCell cell) {
        ArrayList routes = RouteStore.getRoutes();
        // Kept so the old checkmark cell can be rebound after the change.
        int previousRouteId = selectedRouteId;
        int routeId;
        if (row == 0) {
            setSelectedRouteId(0);
        } else {
            setSelectedRouteId(((RouteStore) routes.get(toListIndex(row))).getId());
        }
        bindRouteRow(cell, section, row);
        // Previous id 0 means row 0 held the checkmark; otherwise the old route is looked up by id
        // to find its row. A null cell lookup is skipped.
        if (previousRouteId != 0) {
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                routeId = ((RouteStore) routes.get(routeIndex)).getId();
                if (routeId == previousRouteId) {
                    int previousRow = toRowIndex(routeIndex);
                    TableViewCell previousCell = TableView.findCellIn(getGridView(), 0, previousRow);
                    if (previousCell != null) {
                        bindRouteRow(previousCell, 0, previousRow);
                    }
                    break;
                }
            }
        } else {
            TableViewCell previousCell = TableView.findCellIn(getGridView(), 0, 0);
            if (previousCell != null) {
                bindRouteRow(previousCell, 0, 0);
            }
        }
        // The route is attached to the run only for an id RouteStore.isNonNegativeId accepts and a
        // run id that has an activity, and listeners are told with RunUpdateRunNotification.
        if (RouteStore.isNonNegativeId(selectedRouteId)) {
            if (ActivityStore.hasActivity(routeForRunId)) {
                ActivityStore.updateActivity(selectedRouteId, routeForRunId);
                EventHub.publish("RunUpdateRunNotification", routeForRunId);
            }
        }
        if (setDefaultRoute) {
            RouteStore.saveDefaultRoute(selectedRouteId);
        }
        // Runs last, after the table, run and default are updated.
        commitSelection();
    }

    @Override
    int getItemSpan(int section, int row) {
        return 0;
    }

    @Override
    String getSectionTitle(int section) {
        return AppUtils.getString("SelectRouteFooter");
    }

    @Override
    boolean canMove(int section, int row, TableViewCell cell) {
        // Row 0 has no menu and returns false.
        if (row == 0) {
            return false;
        }
        int routeId = RouteStore.getRoutes().get(toListIndex(row)).getId();
        PopupMenuWrapper actionSheet = new PopupMenuWrapper(getContext(), cell);
        actionSheet.addItem(0, AppUtils.getString("Edit"));
        actionSheet.addItem(1, AppUtils.getString("DeleteRunButton"));
        actionSheet.addEntry(2, AppUtils.getString("Cancel"));
        // Passes the section and row, which RouteActionListener keeps as row and item.
        actionSheet.setListener(new RouteActionListener(this, routeId, section, row));
        actionSheet.show();
        return true;
    }

    private void openRouteSettings() {
        RouteSettingsActivity.RouteSettingsIntent intent = new RouteSettingsActivity.RouteSettingsIntent();
        // -2 is the same value SelectRouteBundle returns when no id is stored.
        intent.setSelectedRouteId(-2);
        intent.setRouteForRunId(-1);
        intent.setDefaultRoute(true);
        intent.setSelectedRoute(false);
        intent.setModal(true);
        intent.startFragmentForResult(this, 0);
    }

    /**
     * Keeps the field and the result in step; every change of selection goes through here.
     */
    void setSelectedRouteId(int routeId) {
        selectedRouteId = routeId;
        routeResult.setSelectedRouteId(routeId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results carry a route id.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The returned id becomes the selection even when it is negative; the run is updated only
        // for an id isNonNegativeId accepts.
        int routeId = new RouteSettingsActivity.RouteSettingsResult(data).getSelectedRouteId();
        setSelectedRouteId(routeId);
        if (!RouteStore.isNonNegativeId(selectedRouteId)) {
            return;
        }
        if (ActivityStore.hasActivity(routeForRunId)) {
            ActivityStore.updateActivity(selectedRouteId, routeForRunId);
            EventHub.publish("RunUpdateRunNotification", routeForRunId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // routeResult is created before setSelectedRouteId, which writes to it.
        routeResult = new SelectRouteActivity.SelectRouteReader();
        SelectRouteBundle bundle = new SelectRouteBundle(getArguments());
        setSelectedRouteId(bundle.getSelectedRouteId());
        setSelectedRoute = bundle.isSetSelectedRoute();
        setDefaultRoute = bundle.isSetDefaultRoute();
        routeForRunId = bundle.getRouteForRunId();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(AppUtils.getString("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.menuIconColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openRouteSettings();
                return true;
            }
        });
    }

    static final class SelectRouteBundle extends LifecycleFragment.ModalArguments {
        SelectRouteBundle() {
        }

        SelectRouteBundle(Bundle args) {
            super(args);
        }

        int getSelectedRouteId() {
            // Defaults to -2 when no id is stored.
            return arguments.getInt(key("selectedRouteID"), -2);
        }

        boolean isSetDefaultRoute() {
            // Bundle.getBoolean gives false when the key is missing, as in isSetSelectedRoute.
            return arguments.getBoolean(key("setDefaultRoute"));
        }

        int getRouteForRunId() {
            // Defaults to -1 when no value is found under this key.
            return arguments.getInt("setRouteForRunID", -1);
        }

        boolean isSetSelectedRoute() {
            return arguments.getBoolean(key("setSelectedRoute"));
        }

        void setSelectedRouteId(int v) {
            arguments.putInt(key("selectedRouteID"), v);
        }

        void setDefaultRoute(boolean v) {
            arguments.putBoolean(key("setDefaultRoute"), v);
        }

        void setRouteForRunId(int v) {
            arguments.putInt(key("setRouteForRunID"), v);
        }

        void setSelectedRoute(boolean v) {
            arguments.putBoolean(key("setSelectedRoute"), v);
        }
    }
}
