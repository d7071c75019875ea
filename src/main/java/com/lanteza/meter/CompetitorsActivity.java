/*
 * Lists the competitors in a one-column grid. onContentReady reads the run id from the intent and,
 * for a run, the competitor to checkmark. updateLaunchState reloads the competitors and rebuilds
 * the grid, and getRowHeight reports the number of rows: one per competitor plus the add row. A
 * tap returns a result, opens a competitor's history, or asks for a new name, depending on the row
 * and on whether a run was given.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

/**
 * The competitors, "Me" first and the others by name, with a last row that adds one. Opened for
 * a run, a tap returns the competitor's id and closes the screen; opened from the tab, a tap
 * shows that competitor's runs.
 */
public final class CompetitorsActivity extends BaseChartScreen {

    static final class CompetitorsIntent extends MeterActivity.ActivityIntent {

        CompetitorsIntent() {
            super(CompetitorsActivity.class);
        }

        CompetitorsIntent(Intent intent) {
            super(intent);
        }

        /**
         * -1 when the list was not opened for a run.
         */
        int getRunId() {
            return getIntent().getIntExtra(prefixKey("runID"), -1);
        }

        void setRunId(int value) {
            getIntent().putExtra(prefixKey("runID"), value);
        }
    }

    /**
     * The result: the picked competitor's id, -1 when none was picked.
     */
    static final class CompetitorSelection extends MeterActivity.IntentBase {

        CompetitorSelection() {
        }

        CompetitorSelection(Intent intent) {
            super(intent);
        }

        int getCompetitorId() {
            return getIntent().getIntExtra(prefixKey("competitorID"), -1);
        }

        void setCompetitorId(int value) {
            getIntent().putExtra(prefixKey("competitorID"), value);
        }
    }

    private int runId = -1;
    private int selectedId = -1;
    /**
     * A copy of Competitor.getAll that each updateLaunchState replaces. It is empty until the
     * first load.
     */
    private ArrayList competitors = new ArrayList();

    private String nameOf(Competitor competitor) {
        String name = competitor.getName();
        // Only competitor 0 with a blank name shows the localized "Me". Every other competitor
        // shows its stored name, even a blank one.
        return competitor.getCompetitorId() == 0 && AppUtils.isBlank(name) ? AppUtils.localize("CompetitorMe") : name;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        runId = new CompetitorsIntent(getIntent()).getRunId();
        if (runId != -1) {
            // The checkmark goes on the run's current competitor. Without a run, selectedId stays
            // -1.
            selectedId = ActivityStore.getCompetitorId(runId);
        }
        setTitle(AppUtils.localize("TabCompetitors"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        ArrayList all = Competitor.getAll();
        // A null list becomes an empty one, so only the add row is shown.
        competitors = all != null ? new ArrayList(all) : new ArrayList();
        // Rebuilt so that a competitor just added appears without reopening the screen.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getRowCount() {
        return 2;
    }

    /**
     * The competitors, then the row that adds one.
     */
    @Override
    int getRowHeight(int column) {
        return competitors.size() + 1;
    }

    @Override
    int getCellKind(int column, int row) {
        // Kind 0 marks competitor rows and kind 1 the add row. With 3 competitors, rows 0 to 2 are
        // kind 0 and row 3 is kind 1.
        return row < competitors.size() ? 0 : 1;
    }

    @Override
    TableViewCell getCell(int column, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
        }
        // Cells are reused, so both branches set text, image and accessory.
        if (row < competitors.size()) {
            Competitor competitor = (Competitor) competitors.get(row);
            cell.setText(nameOf(competitor));
            cell.setImage(competitor.getIconDrawable());
            cell.setAccessoryType(competitor.getCompetitorId() == selectedId ? TableViewCell.AccessoryType.Checkmark
                    : TableViewCell.AccessoryType.None);
        } else {
            cell.setText(AppUtils.localize("AddCompetitor"));
            // Image and checkmark are cleared because a reused cell may last have shown a
            // competitor.
            cell.setImage(null);
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
        }
        return cell;
    }

    @Override
    void onCellSelected(int column, int row, TableViewCell cell) {
        // Any row past the competitors is the add row.
        if (row >= competitors.size()) {
            addCompetitor();
            return;
        }
        Competitor competitor = (Competitor) competitors.get(row);
        // Opened for a run, the picked id is returned to the caller and the screen closes. The run
        // itself is not changed here.
        if (runId != -1) {
            CompetitorSelection selection = new CompetitorSelection();
            selection.setCompetitorId(competitor.getCompetitorId());
            setResult(RESULT_OK, selection.getIntent());
            finish();
            return;
        }
        // Opened from the tab, the tap opens that competitor's run history instead.
        RunHistoryCompetitorActivity.RunHistoryCompetitorArgs args = new RunHistoryCompetitorActivity.RunHistoryCompetitorArgs();
        args.setCompetitorId(competitor.getCompetitorId());
        args.start(this);
    }

    /**
     * Asks for a name; the new competitor gets the least used icon and the name's initials.
     */
    private void addCompetitor() {
        TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Title);
        dialog.setTitle(AppUtils.localize("AddCompetitor"));
        dialog.setListener(new TextInputDialog.TextInputCallback() {
            @Override
            boolean isAcceptable(String value) {
                // A blank name cannot be accepted.
                return !AppUtils.isBlank(value);
            }

            @Override
            String getInitialText() {
                return "";
            }

            @Override
            void onResult(String value, boolean confirmed) {
                // Checked again when the result arrives. The name is trimmed before it is stored,
                // and the initials come from the trimmed name.
                if (confirmed && !AppUtils.isBlank(value)) {
                    String name = value.trim();
                    Competitor.insertCompetitor(Competitor.leastUsedIconId(), name, Competitor.initialsOf(name), 0);
                    // Reloads the list so that the new competitor appears at once.
                    updateLaunchState();
                }
            }
        });
        dialog.show();
    }
}
