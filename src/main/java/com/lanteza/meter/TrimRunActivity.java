/*
 * Edits the trim of one run, whose id comes from the intent. onBeforeCreate reads the current trim
 * into begin and end. Each row shows one of them as h:mm:ss. Picking a row either resets both or
 * opens a duration picker. Every change is written at once through save, which stores the trim and
 * rebuilds the table.
 */
package com.lanteza.meter;

import android.content.Intent;

/**
 * Trims a recorded run: the start row sets how much is cut from the beginning, the end row where
 * the kept part ends, both in run time, the seconds from the start of the run with its stops taken
 * out (runTimeBegin and runTimeEnd).
 * The reset row keeps the whole run again.
 */
public final class TrimRunActivity extends BaseChartScreen {

    private static final int ROW_START = 0;
    private static final int ROW_END = 1;
    private static final int ROW_RESET = 2;

    private int runId;
    private double begin;
    private double end;
    private double duration;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        runId = new TrimRunIntent(getIntent()).getRunId();
        ActivityStore run = ActivityStore.loadRun(runId);
        duration = ActivityStore.getFullRunTime(runId);
        // A run that does not load starts untrimmed, with begin at 0 and end at the full duration.
        begin = run != null ? run.getOffset() : 0.0;
        // A negative time limit means there is no end trim, so the kept part runs to the full
        // duration.
        end = run != null && run.getTimeLimit() >= 0.0 ? run.getTimeLimit() : duration;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("TrimRun"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    private void save() {
        // An untrimmed side is stored as -1. For a 3600-second run, begin 0 and end 3600 give
        // setTrim(runId, -1, -1), while begin 60 and end 3000 are stored as they are.
        ActivityStore.setTrim(runId, begin > 0.0 ? begin : -1.0, end < duration ? end : -1.0);
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getRowHeight(int section) {
        return 3;
    }

    @Override
    int getCellKind(int section, int row) {
        return 0;
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        }
        if (row == ROW_START) {
            cell.setText(AppUtils.localize("TrimRunStart"));
            // Hours are always shown, so 90 seconds reads 0:01:30.
            cell.setDetailText(TimeFormat.format(begin, true));
        } else if (row == ROW_END) {
            cell.setText(AppUtils.localize("TrimRunEnd"));
            cell.setDetailText(TimeFormat.format(end, true));
        } else {
            cell.setText(AppUtils.localize("TrimRunReset"));
            cell.setDetailText(null);
        }
        return cell;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        // Reset opens no dialog; it restores the whole run and saves right away.
        if (row == ROW_RESET) {
            begin = 0.0;
            end = duration;
            save();
            return;
        }
        TimeDurationPickerDialog picker = new TimeDurationPickerDialog(getThisContext());
        picker.setTitle(AppUtils.localize(row == ROW_START ? "TrimRunStart" : "TrimRunEnd"));
        picker.setListener(new TimeDurationPickerDialog.Listener() {
            @Override
            void onCancel(TimeDurationPickerDialog dialog) {
                // Cancelling puts the picker back to the value its row edits, which stays
                // unchanged.
                dialog.setSeconds(row == ROW_START ? begin : end);
            }

            @Override
            void onConfirm(TimeDurationPickerDialog dialog, boolean confirmed) {
                if (!confirmed) {
                    return;
                }
                // The kept part stays inside the run and never runs backwards.
                double seconds = Math.max(0.0, Math.min(dialog.getSeconds(), duration));
                if (row == ROW_START) {
                    // Begin may not pass end, and end may not fall below begin. With end at 1800,
                    // a picked start of 2400 becomes 1800. In a 3600-second run, a pick of 4000 is
                    // first clamped to 3600.
                    begin = Math.min(seconds, end);
                } else {
                    end = Math.max(seconds, begin);
                }
                save();
            }
        });
        picker.show();
    }

    static final class TrimRunIntent extends MeterActivity.ActivityIntent {
        TrimRunIntent() {
            super(TrimRunActivity.class);
        }

        TrimRunIntent(Intent intent) {
            super(intent);
        }

        int getRunId() {
            // Returns -1 when the intent carries no run id.
            return getIntent().getIntExtra(prefixKey("runID"), -1);
        }

        void setRunId(int runId) {
            getIntent().putExtra(prefixKey("runID"), runId);
        }
    }
}
