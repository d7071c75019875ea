/*
 * Lists the recorded runs of one route so the user can pick one, then returns the chosen run id as
 * the activity result. The route id, current selection and an optional route for which the pick
 * becomes the official run come in through SelectRunState arguments. updateCreatedState loads the
 * runs, ranks them and rebuilds the table; the cell callbacks index that list by row. Tapping a
 * row moves the checkmark, saves the id in runResult, sets the official run when asked, and
 * finishes the host activity; a long press offers edit and delete.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public final class SelectRunTableFragment extends GridPaneFragment {

    /**
     * Wraps the fragment arguments. The defaults, -2 for both route ids and -1 for the selected
     * run, mean "not set".
     */
    final static class SelectRunState extends LifecycleFragment.ModalArguments {
        int getRouteId() {
            return arguments.getInt(key("selectRunsFromRouteID"), -2);
        }

        int getSelectedRunId() {
            return arguments.getInt(key("selectedRunID"), -1);
        }

        int getOfficialRouteId() {
            return arguments.getInt(key("setOfficialForRouteID"), -2);
        }

        void setRouteId(final int routeID) {
            arguments.putInt(key("selectRunsFromRouteID"), routeID);
        }

        void setSelectedRunId(final int runID) {
            arguments.putInt(key("selectedRunID"), runID);
        }

        void setOfficialRouteId(final int routeID) {
            arguments.putInt(key("setOfficialForRouteID"), routeID);
        }

        SelectRunState() { }

        SelectRunState(final Bundle arguments) {
            super(arguments);
        }
    }

    private SelectRunActivity.SelectRunBundle runResult;
    private int selectedRunId;
    private int routeId;
    private int officialRouteId;
    private ArrayList runs;

    /**
     * Rows come newest first, by start time, leaving out path-only and imported runs. When a valid
     * active run exists, it is excluded too, so a run still being recorded cannot be picked.
     */
    static ArrayList loadRuns(final int routeId) {
        final ArrayList runs = new ArrayList();
        final int activeActivityId = RunModel.getActiveActivityId();
        final SQLStatement stm;

        if (ActivityStore.isValidRunId(activeActivityId)) {
            // Leave out the active run
            stm = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE routeID=? AND pathOnly=0 AND import=0 AND runID<>? ORDER BY startTime DESC");
            stm.bindInt(routeId);
            stm.bindInt(activeActivityId);
        }
        else {
            stm = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE routeID=? AND pathOnly=0 AND import=0 ORDER BY startTime DESC");
            stm.bindInt(routeId);
        }

        while (stm.step()) {
            final int runId = stm.columnInt();
            final HistoryType historyType;
            // Depends only on routeId, so every run in one call gets the same history type.
            if (RouteStore.isRouteId(routeId)) historyType = HistoryType.Best;
            else                        historyType = HistoryType.AllRuns;

            runs.add(new ActionEvent(historyType, runId));
        }

        stm.deactivate();
        return runs;
    }

    /**
     * Builds the full list only to count it.
     */
    static int countRuns(final int routeId) { return loadRuns(routeId).size(); }

    private void fetchRuns() {
        runs = loadRuns(routeId);
    }

    @Override
    int getColumnCount() { return 1; }

    /**
     * The number of runs, which is the row count the cell callbacks index into runs.
     */
    @Override
    int getColumnWidth(int column) { return runs.size(); }

    @Override
    int getRowCount() { return 1; }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SelectRunState state = new SelectRunState(getArguments());
        selectedRunId = state.getSelectedRunId();
        routeId = state.getRouteId();
        officialRouteId = state.getOfficialRouteId();
        runResult = new SelectRunActivity.SelectRunBundle();

        setHasOptionsMenu(true);
    }

    private void notifyResult() { finishWithResult(); }

    @Override
    int getItemSpan(int section, int row) { return 0; }

    /**
     * Loads sensor data for every run before asking for any rank, since ranks compare runs with
     * each other.
     */
    private void markAccessories() {
        // Rank the runs against each other; if none gets a rank, mark all as unranked
        final SensorDataMap sensorValueMap = new SensorDataMap();
        for (ActionEvent info : (ArrayList<ActionEvent>) runs) {
            sensorValueMap.load(info.getRun().getRunId(), info.getRun().getRouteId());
        }
        boolean noValueComparison = true;
        for (ActionEvent info : (ArrayList<ActionEvent>) runs) {
            final ComparisonRank rankValue = sensorValueMap.valueFor(info.getRun().getRunId());
            if (rankValue != ComparisonRank.None) {
                info.setRank(ActionEvent.rankFor(rankValue));
                noValueComparison = false;
            }
        }
        if (noValueComparison) {
            for (ActionEvent info : (ArrayList<ActionEvent>) runs) {
                info.setUnranked(true);
            }
        }
    }

    @Override
    void markResumed() {
        super.markResumed();
        int selectedRow = -1;
        // Scrolls to the row holding the incoming selection; if that run is absent, for example
        // because it is the active run, nothing scrolls.
        for (int row = 0; row < runs.size(); row++) {
            if (((ActionEvent) runs.get(row)).getRun().getRunId() == selectedRunId) {
                selectedRow = row;
                break;
            }
        }
        if (selectedRow >= 0)
            getGridView().scrollToRow(0, selectedRow, true);
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();

        reloadRuns();
    }

    private void reloadRuns() {
        // Ranks are set on the freshly loaded entries before the rebuild draws them.
        fetchRuns();
        markAccessories();

        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell adjustItem(final int section, final int row, TableViewCell cell) {
        if (cell == null) {
            cell = new PickerDialog(getContext());
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        configureRunCell(cell, section, row);
        return cell;
    }

    @Override
    void applyItem(final int section, final int row, final TableViewCell cell) {
        // Remembered so the old checkmark can be cleared after the new one is set.
        final int prevSelectedRunId = selectedRunId;
        selectedRunId = ((ActionEvent) runs.get(row)).getRun().getRunId();

        configureRunCell(cell, section, row);
        for (int r = 0; r < runs.size(); r++) {
            if (((ActionEvent) runs.get(r)).getRun().getRunId() == prevSelectedRunId) {
                // Only an on-screen cell is returned; a null means the old row is scrolled away
                // and will be drawn correctly when it comes back.
                final TableViewCell prevCell = TableView.findCellIn(getGridView(), 0, r);
                if (prevCell != null) configureRunCell(prevCell, 0, r);

                break;
            }
        }

        runResult.setSelectedRunId(selectedRunId);

        // The default of -2 for the official route fails this check, so the official run is
        // changed only when the caller asked for it.
        if (RouteStore.isNonNegativeId(officialRouteId)) {
            RouteStore.setOfficialRunId(selectedRunId, officialRouteId);
        }
        notifyResult();
    }

    @Override
    boolean canMove(final int section, final int row, final TableViewCell cell) {
        // The first row, the newest run, gets no menu.
        if (row == 0) return false;

        final PopupMenuWrapper menu = new PopupMenuWrapper(getContext(), cell);
        menu.addItem(0, AppUtils.localized("Edit"));
        menu.addItem(1, AppUtils.localized("DeleteRunButton"));
        menu.addEntry(2, AppUtils.localized("Cancel"));
        menu.setListener(new PopupMenuWrapper.ItemClickListener() {
            @Override
            void onItemSelected(final PopupMenuWrapper actionSheet, final int clickId) {
                if (clickId == 0) {
                    // Passes every listed run id with the tapped index, so the info screen opens
                    // on this run within the same order.
                    final ArrayList runIds = new ArrayList();
                    for (ActionEvent info : (ArrayList<ActionEvent>) runs) {
                        runIds.add(info.getRun().getRunId());
                    }

                    RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
                    intent.setRunIndex(row);
                    intent.setRunIds(runIds);
                    intent.setModal(true);
                    intent.start(getContext());
                }
                else if (clickId == 1) {
                    // Deletes from the store first, then keeps the list and grid in step by
                    // removing the same row from both.
                    ActivityStore.deleteRun(((ActionEvent) runs.get(row)).getRun().getRunId(), "selectRun");
                    runs.remove(row);

                    getGridView().removeRow(section, row);
                }
            }
        });
        menu.show();
        return true;
    }

    private void configureRunCell(final TableViewCell cell, final int section, final int row) {
        final PickerDialog pickerDialog = (PickerDialog) cell;
        final ActionEvent info = (ActionEvent) runs.get(row);
        pickerDialog.setSelected(info);
        info.refresh();

        // Exactly one row, the one matching selectedRunId, shows a checkmark; all others show no
        // accessory.
        if (info.getRun().getRunId() == selectedRunId) cell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
        else                              cell.setAccessoryType(TableViewCell.AccessoryType.None);
    }

    private void finishWithResult() {
        // Skips the result when the fragment is detached or has no host activity.
        if (!isAdded()) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.setResult(Activity.RESULT_OK, runResult.getIntent());
        activity.finish();
    }
}
