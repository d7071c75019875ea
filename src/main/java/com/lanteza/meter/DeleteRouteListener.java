/*
 * Handles the popup shown for a route row. Choosing item 0 deletes that route in one of three
 * ways: with a confirmation dialog backed by ConfirmDeleteAction when other counted runs use it,
 * at once when none do, or not at all, with a cannot-delete dialog, when RouteStore.isRouteId
 * rejects the id. The row and section are captured at construction, and ConfirmDeleteAction reads
 * them later.
 */
package com.lanteza.meter;

class DeleteRouteListener extends PopupMenuWrapper.ItemClickListener {

    final RouteListFragment fragment;
    final int row;
    final int section;

    DeleteRouteListener(RouteListFragment fragment, int row, int section) {
        this.fragment = fragment;
        this.row = row;
        this.section = section;
    }

    @Override
    void onItemSelected(PopupMenuWrapper menu, int index) {
        // Item 0 is the delete entry that RouteListFragment.canMove adds; item 1, cancel, does
        // nothing.
        if (index == 0) {
            RouteListFragment.RouteEntry entry = (RouteListFragment.RouteEntry) fragment.routes.get(row);
            int routeId = entry.routeId;
            if (RouteStore.isRouteId(routeId)) {
                // Counts other runs on this route, leaving out the active activity's run and rows
                // with pathOnly or import set; only a count above zero leads to the warning.
                SQLStatement stmt = new SQLStatement("SELECT count(routeID) FROM run WHERE routeID=? AND runID<>? AND pathOnly=0 AND import=0");
                stmt.bindInt(routeId);
                stmt.bindInt(RunModel.getActiveActivityId());
                stmt.step();
                int count = stmt.columnInt();
                stmt.close();
                if (count > 0) {
                    FadingAlertDialog dialog = new FadingAlertDialog(fragment.requireContext());
                    dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                    dialog.setMessage(RouteStore.getRouteActivity(routeId).formatMessage("RouteDeleteWarning%s"));
                    dialog.setNegativeButton(AppUtils.localize("Cancel"));
                    dialog.setPositiveButton(AppUtils.localize("OK"));
                    dialog.setListener(new ConfirmDeleteAction(this, entry));
                    dialog.show();
                } else {
                    RouteStore.deleteRoute(entry.routeId);
                    // The bounds check means a row index past the end of the list leaves the list
                    // unchanged, while the grid row is still removed.
                    if (row < fragment.routes.size()) {
                        fragment.routes.remove(row);
                    }
                    TableView grid = fragment.getGridView();
                    grid.removeRow(section, row);
                }
            } else {
                RouteStore.showCannotDeleteDialog(fragment.requireContext());
            }
        }
    }
}
