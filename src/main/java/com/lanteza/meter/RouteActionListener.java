/*
 * Handles the edit and delete choices from a route row's popup menu. Edit opens route settings
 * modally for the route. Delete is refused while the route is selected for a run that has an
 * activity, asks for confirmation through DeleteConfirmListener when the route has runs, and
 * otherwise deletes it and removes its row at once.
 */
package com.lanteza.meter;

class RouteActionListener extends PopupMenuWrapper.ItemClickListener {
    final RouteFragment fragment;
    final int routeId;
    /**
     * canMove passes the section here and the table row in item.
     */
    final int row;
    final int item;

    RouteActionListener(RouteFragment fragment, int routeId, int row, int item) {
        this.fragment = fragment;
        this.routeId = routeId;
        this.row = row;
        this.item = item;
    }

    @Override
    void onItemSelected(PopupMenuWrapper sheet, int index) {
        // Index 0 is Edit, index 1 is Delete; any other index, such as Cancel, does nothing.
        if (index == 0) {
            RouteSettingsActivity.RouteSettingsIntent intent = new RouteSettingsActivity.RouteSettingsIntent();
            intent.setSelectedRouteId(routeId);
            intent.setRouteForRunId(-1);
            intent.setDefaultRoute(false);
            intent.setSelectedRoute(false);
            intent.setModal(true);
            intent.startFragmentForResult(fragment, 0);
            return;
        }
        if (index != 1) {
            return;
        }
        // Deleting is refused when the fragment's run has an activity and this route is the
        // selected one.
        boolean activeQuickRouteRun =
                ActivityStore.hasActivity(fragment.routeForRunId) && routeId == fragment.selectedRouteId;
        if (activeQuickRouteRun) {
            RouteStore.showCannotDeleteDialog(fragment.getContext());
            // The rebuild redraws the table after the refusal dialog.
            TableView.rebuildIfPresent(fragment.getGridView());
            return;
        }
        // Routes with runs need confirmation; DeleteConfirmListener reuses this listener's fields
        // to delete and remove the row.
        if (!RouteStore.hasNoRuns(routeId)) {
            FadingAlertDialog dialog = new FadingAlertDialog(fragment.getContext());
            dialog.setTitle(AppUtils.getString("AreYouSureTitle"));
            dialog.setMessage(RouteStore.getRouteActivity(routeId).format("RouteDeleteWarning%s"));
            dialog.setNegativeButton(AppUtils.getString("Cancel"));
            dialog.setPositiveButton(AppUtils.getString("OK"));
            dialog.setListener(new DeleteConfirmListener(this));
            dialog.show();
            return;
        }
        RouteStore.deleteRoute(routeId);
        fragment.getGridView().removeRow(row, item);
    }
}
