/*
 * Carries out a route deletion the user has confirmed. It deletes the stored route, removes the
 * entry and its grid row at the listener's row, then rebinds the cell at row 0 so its run count is
 * recomputed from RouteStore.
 */
package com.lanteza.meter;

class ConfirmDeleteAction extends FadingAlertDialog.DialogListener {

    final DeleteRouteListener listener;
    final RouteListFragment.RouteEntry entry;

    ConfirmDeleteAction(DeleteRouteListener listener, RouteListFragment.RouteEntry entry) {
        this.listener = listener;
        this.entry = entry;
    }

    @Override
    void onPositive() {
        RouteStore.deleteRoute(entry.routeId);
        int rowIndex = listener.row;
        if (rowIndex < listener.fragment.routes.size()) {
            listener.fragment.routes.remove(rowIndex);
        }
        TableView grid = listener.fragment.getGridView();
        grid.removeRow(listener.section, listener.row);
        TableViewCell cell = TableView.findCellIn(listener.fragment.getGridView(), 0, 0);
        if (cell != null) {
            listener.fragment.bindCell(cell, 0, 0);
        }
    }
}
