/*
 * Deletes a route once the user confirms, then removes its row from the route table, using the
 * fragment, route id and indices held by the RouteActionListener that opened the dialog.
 */
package com.lanteza.meter;

import java.util.ArrayList;

class DeleteConfirmListener extends FadingAlertDialog.DialogListener {
    final RouteActionListener listener;

    DeleteConfirmListener(RouteActionListener actionListener) {
        listener = actionListener;
    }

    @Override
    void onPositive() {
        ArrayList routes = RouteStore.getRoutes();
        int listIndex = 0;
        int routeIndex = 0;
        // The row index is looked up before deleteRoute runs, while the route is still in the
        // list; with no matching id, listIndex stays 0.
        while (true) {
            if (routeIndex >= routes.size()) {
                break;
            }
            int routeId = ((RouteStore) routes.get(routeIndex)).getId();
            if (routeId == listener.routeId) {
                listIndex = listener.fragment.toRowIndex(routeIndex);
                break;
            }
            routeIndex++;
        }
        RouteStore.deleteRoute(listener.routeId);
        // listener.row holds the section number that RouteFragment.canMove passed in.
        listener.fragment.getGridView().removeRow(listener.row, listIndex);
    }
}
