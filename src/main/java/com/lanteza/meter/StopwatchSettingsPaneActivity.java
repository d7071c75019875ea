/*
 * Edits the size of one pane of one stopwatch page. The launching intent, read through
 * PaneActivityLink, names the page and the pane by index; onBeforeCreate looks the pane up in the
 * shared StopwatchPageList and adds the single pane-size row only when both indices are in range,
 * so a bad index leaves an empty table. Tapping that row opens a number picker, and a new positive
 * size is written to the pane in place and saved between the will-change and did-change
 * notifications.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

final public class StopwatchSettingsPaneActivity extends BaseChartScreen {

    /**
     * Carries the page index, pane index and title as intent extras under prefixKey keys; the
     * getters give -1, or null for the title, when an extra is missing. The class-taking
     * constructor lets a subclass target another screen, and the Intent one wraps a received
     * intent for reading.
     */
    static class PaneActivityLink extends MeterActivity.ActivityIntent {
        PaneActivityLink() { super(StopwatchSettingsPaneActivity.class); }
        PaneActivityLink(Class icls) { super(icls); }
        PaneActivityLink(Intent i) { super(i); }

        int getPageIndex() { return getIntent().getIntExtra(prefixKey("pageIndex"), -1); }
        int getPaneIndex() { return getIntent().getIntExtra(prefixKey("paneIndex"), -1); }
        String getPaneTitle() { return getIntent().getStringExtra(prefixKey("title")); }

        void setPageIndex(int pgi) { getIntent().putExtra(prefixKey("pageIndex"), pgi); }
        void setPaneIndex(int pni) { getIntent().putExtra(prefixKey("paneIndex"), pni); }
        void setPaneTitle(String title) { getIntent().putExtra(prefixKey("title"), title); }
    }

    private MarkerTable paneRows;
    /**
     * Points into the live page list, so changes made to it are changes to the stored pane; it
     * stays null when the indices were out of range.
     */
    private SettingsPane pane;

    @Override
    int getColumnCount() { return 1; }

    @Override
    int getRowHeight(int sec) { return paneRows.countMatching(sec); }

    @Override
    int getRowCount() { return paneRows.maxOrder(); }

    /**
     * Every row reports kind 0 here; getCell and onCellSelected read the kind from paneRows
     * instead.
     */
    @Override
    int getCellKind(int sec, int row) { return 0; }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        paneRows = MarkerTable.create();
        PaneActivityLink lnk = new PaneActivityLink(getIntent());
        int pgi = lnk.getPageIndex();
        // Both indices default to -1 when absent, so these checks also cover a launch without
        // extras.
        if (pgi >= 0) {
            StopwatchPageList lst = StopwatchPageList.getInstance();
            ArrayList pages = lst.getPages();
            if (pages != null && pgi < pages.size()) {
                StopwatchPage page = (StopwatchPage) pages.get(pgi);
                ArrayList panes = page.getPanes();
                int pni = lnk.getPaneIndex();
                if (pni >= 0 && pni < panes.size()) {
                    pane = (SettingsPane) panes.get(pni);
                    paneRows.addMarker();
                    paneRows.addValue(0, AppUtils.localize("PaneSize"));
                }
            }
        }
        setTitle(lnk.getPaneTitle());
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int sec, int row, TableViewCell cellObj) {
        int kind = paneRows.indexOfPair(sec, row);
        if (cellObj == null) {
            cellObj = new TableViewCell(getThisContext());
            cellObj.setStyle(TableViewCell.CellStyle.Value1);
            cellObj.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cellObj.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }
        cellObj.setText(paneRows.findText(sec, row));
        if (kind == 0) {
            // pane is non-null here because the row exists only when onBeforeCreate found the
            // pane.
            cellObj.setDetailText(AppUtils.format("%d", pane.getPaneSize()));
        }
        return cellObj;
    }

    @Override
    void onCellSelected(final int sec, final int row, TableViewCell cellObj) {
        int kind = paneRows.indexOfPair(sec, row);
        switch (kind) {
            case 0: {
                NumberPickerDialog dlg = new NumberPickerDialog(getThisContext());
                dlg.setTitle(AppUtils.localize("PaneSize"));
                dlg.setPlacesLeft(2);
                dlg.setPlacesRight(0);
                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dlg) {
                        dlg.setIntValue(pane.getPaneSize());
                    }
                    @Override
                    void onValueSelected(NumberPickerDialog dlg, boolean confirmed) {
                        // A cancelled pick or an unchanged value does nothing; zero or less is
                        // refused with an alert.
                        if (!confirmed) return;
                        int siz = dlg.getIntValue();
                        if (siz != pane.getPaneSize()) {
                            if (siz > 0) {
                                StopwatchPageList.postWillChangeNotification();
                                pane.setPaneSize(siz);
                                // The pane was changed in place inside the current list, so the
                                // same instance is set again to store the edit.
                                StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                                StopwatchPageList.postDidChangeNotification();
                                // Only the size row's text changed, so one cell is refreshed.
                                TableView.refreshCellIn(getGridView(), sec, row);
                            }
                            else {
                                FadingAlertDialog fad = new FadingAlertDialog(getThisContext());
                                fad.setTitle(AppUtils.localize("PaneSize"));
                                fad.setMessage(AppUtils.localize("StopwatchPaneSizeZeroMessage"));
                                fad.setPositiveButton(AppUtils.localize("OK"));
                                fad.show();
                            }
                        }
                    }
                });
                dlg.show();
                break;
            }
        }
    }

}
