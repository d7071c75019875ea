/*
 * Shows saved routes as a single list. Row 0 is a synthetic all-routes entry with id -1, followed
 * by one row per route from RouteStore. The entries are rebuilt in updateCreatedState and dropped
 * in markPaused, which is why bindCell and applyItem check for a null list. Tapping row 0 opens
 * the all-routes screen and tapping another row opens that route's info. canMove offers deletion
 * through DeleteRouteListener, and the Add menu item opens route settings.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public final class RouteListFragment extends GridPaneFragment {

    /**
     * Holds RouteEntry objects indexed by grid row, with the all-routes entry at 0;
     * DeleteRouteListener and ConfirmDeleteAction remove entries by that same row index.
     */
    ArrayList routes;

    /**
     * Fills a cell from routes.get(row) and ignores section. The title gets the route id appended
     * when AppUtils.showRunId is set. The cell must be a TotalCountCell, since its total is set
     * from RouteStore.countRuns.
     */
    final void bindCell(TableViewCell cell, int section, int row) {
        cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        if (routes != null) {
            RouteEntry entry = (RouteEntry) routes.get(row);
            String name = entry.name;
            if (AppUtils.showRunId) {
                name += AppUtils.format(" (%d)", entry.routeId);
            }
            cell.setText(name);
            int activityCount = RouteStore.countRuns(entry.routeId, -3, false);
            ((TotalCountCell) cell).setTotalCellCount(activityCount);
            cell.setDetailText(null);
            // A detail line appears only for ids RouteStore accepts that have at least one
            // official limit. With both limits it reads "<distance>, <time>"; with only a time it
            // shows the time with no leading comma.
            if (RouteStore.isRouteId(entry.routeId) && (entry.hasDistance || entry.hasDuration)) {
                String detail = "";
                if (entry.hasDistance) {
                    detail = AppUtils.formatDistance(UserActivity.getById(entry.unitKey).getType(), entry.distanceLimit, false, true, false);
                }
                if (entry.hasDuration) {
                    if (!detail.isEmpty()) {
                        detail += ", ";
                    }
                    detail += TimeFormat.format(entry.durationLimit, false);
                }
                if (!detail.isEmpty()) {
                    cell.setDetailText(detail);
                }
            }
            // The bold title marks the all-routes row.
            if (entry.routeId == -1) {
                cell.applyBoldTitleFont();
            } else {
                cell.applyTitleFont();
            }
            cell.resetDetailFont();
        }
    }

    /**
     * A limit is recorded only when it is present and above zero. A null or 0 official distance or
     * time leaves hasDistance or hasDuration false, so bindCell shows no detail for it.
     */
    private void loadRoutes() {
        routes = new ArrayList();
        ArrayList routeList = RouteStore.getRoutes();
        for (Object obj : routeList) {
            RouteStore route = (RouteStore) obj;
            RouteEntry entry = new RouteEntry();
            entry.routeId = route.getId();
            entry.name = RouteStore.getRouteName(entry.routeId);
            entry.unitKey = RouteStore.getFirstRunActivityId(entry.routeId);
            Double distanceLimit = RouteStore.getOfficialDistanceById(entry.routeId);
            if (distanceLimit != null && distanceLimit > 0.0) {
                entry.distanceLimit = distanceLimit;
                entry.hasDistance = true;
            }
            Double durationLimit = RouteStore.getOfficialTimeById(entry.routeId);
            if (durationLimit != null && durationLimit > 0.0) {
                entry.durationLimit = durationLimit;
                entry.hasDuration = true;
            }
            routes.add(entry);
        }
        RouteEntry allRoutes = new RouteEntry();
        allRoutes.routeId = -1;
        allRoutes.name = RouteStore.getRouteName(allRoutes.routeId);
        // Inserted at index 0 after the loop so route rows start at 1, matching the row-0 checks
        // in applyItem and canMove.
        routes.add(0, allRoutes);
    }

    @Override
    void markPaused() {
        super.markPaused();
        // Releasing the list while paused means updateCreatedState must reload it before rows are
        // read again.
        routes = null;
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        loadRoutes();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell adjustItem(int section, int row, TableViewCell cell) {
        // A new TotalCountCell is created only when no cell is passed in; a recycled cell must
        // also be a TotalCountCell for bindCell's cast.
        if (cell == null) {
            cell = new TotalCountCell(requireContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
        }
        bindCell(cell, section, row);
        return cell;
    }

    @Override
    void applyItem(int section, int row, TableViewCell cell) {
        if (row == 0) {
            RoutesAllActivity.RoutesAllLauncher intent = new RoutesAllActivity.RoutesAllLauncher();
            intent.setModal(true);
            intent.start(requireContext());
        } else if (routes != null) {
            RouteEntry routeEntry = (RouteEntry) routes.get(row);
            RouteInfoActivity.RouteIntent intent = new RouteInfoActivity.RouteIntent();
            intent.setRouteId(routeEntry.routeId);
            intent.setModal(true);
            intent.start(requireContext());
        }
    }

    @Override
    boolean canMove(int section, int row, TableViewCell cell) {
        // Row 0 cannot be deleted, and a row at or past the end of the list is ignored; true means
        // the popup was shown.
        if (row == 0 || row >= routes.size()) return false;
        PopupMenuWrapper popup = new PopupMenuWrapper(requireContext(), cell);
        // Id 0 is the one DeleteRouteListener treats as delete.
        popup.addItem(0, AppUtils.localize("DeleteRunButton"));
        String cancelText = AppUtils.localize("Cancel");
        popup.addEntry(1, cancelText);
        DeleteRouteListener listener = new DeleteRouteListener(this, row, section);
        popup.setListener(listener);
        popup.show();
        return true;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getColumnWidth(int column) {
        // Reports the number of entries, including the all-routes row.
        return routes.size();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getItemSpan(int section, int column) {
        return 0;
    }

    @Override
    String getSectionTitle(int section) {
        return AppUtils.localize("RoutesTabFooter");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RouteSettingsActivity.RouteSettingsIntent intent = new RouteSettingsActivity.RouteSettingsIntent();
                intent.setRouteId(-2);
                intent.setActivityId(-1);
                intent.setSaveOnExit(false);
                intent.setDeleteEnabled(false);
                intent.setModal(true);
                intent.start(RouteListFragment.this.requireContext());
                return true;
            }
        });
    }

    /**
     * Holds one row's data, built by loadRoutes; the outer class reads its private fields
     * directly, which Java allows for nested classes.
     */
    static final class RouteEntry {

        int routeId;
        private String name;
        private int unitKey;
        private double distanceLimit;
        private boolean hasDistance;
        private double durationLimit;
        private boolean hasDuration;

        private RouteEntry() {
        }
    }
}
