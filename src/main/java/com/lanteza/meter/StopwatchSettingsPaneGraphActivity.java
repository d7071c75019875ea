/*
 * Edits a graph pane's two settings, what it plots and its size, on a page held in the shared
 * StopwatchPageList. onBeforeCreate reads the page and pane indices from the intent through
 * PaneGraphActivityLink and casts the pane to StopwatchGraphPane, so the launcher has to pass
 * indices of an existing graph pane. Each edit changes that pane in place, then sets the same list
 * instance again between the will-change and did-change notifications.
 */
package com.lanteza.meter;

import android.content.Intent;

/**
 * Per-pane settings for graph panes: graph type plus the pane-size row.
 */
final public class StopwatchSettingsPaneGraphActivity extends BaseChartScreen {

    /**
     * Reuses the page, pane and title extras of PaneActivityLink; its no-argument form targets
     * this graph screen.
     */
    static final class PaneGraphActivityLink extends StopwatchSettingsPaneActivity.PaneActivityLink {
        PaneGraphActivityLink() { super(StopwatchSettingsPaneGraphActivity.class); }
        PaneGraphActivityLink(Intent i) { super(i); }
    }

    private MarkerTable graphRows;
    /**
     * Held by reference from the live list, so setters on it edit the stored page.
     */
    private StopwatchGraphPane graph;

    @Override
    int getColumnCount() { return 1; }

    @Override
    int getRowHeight(int sec) { return graphRows.countMatching(sec); }

    @Override
    int getRowCount() { return graphRows.maxOrder(); }

    @Override
    int getCellKind(int sec, int row) { return 0; }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Graph"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        StopwatchSettingsPaneActivity.PaneActivityLink lnk = new PaneGraphActivityLink(getIntent());
        StopwatchPageList pgl = StopwatchPageList.getInstance();
        StopwatchPage page = pgl.getPages().get(lnk.getPageIndex());
        graph = (StopwatchGraphPane) page.getPanes().get(lnk.getPaneIndex());
        // Row kind 0 is the graph choice and kind 1 the pane size, matching the branches in
        // getCell and onCellSelected.
        graphRows = MarkerTable.create();
        graphRows.addValue(0, AppUtils.localize("Graph"));
        graphRows.addValue(1, AppUtils.localize("PaneSize"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int sec, int row, TableViewCell cellObj) {
        int kind = graphRows.indexOfPair(sec, row);
        if (cellObj == null) {
            cellObj = new TableViewCell(getThisContext());
            cellObj.setStyle(TableViewCell.CellStyle.Value1);
            cellObj.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cellObj.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }
        cellObj.setText(graphRows.findText(sec, row));
        if (kind == 0) {
            // Shows the title for the pane's current display mode, so it changes once a new series
            // is picked and the grid is rebuilt.
            cellObj.setDetailText(MetricGraphView.graphTitle(graph.getDisplayMode()));
        }
        else if (kind == 1) {
            cellObj.setDetailText(AppUtils.format("%d", graph.getPaneSize()));
        }
        return cellObj;
    }

    @Override
    void onCellSelected(final int sec, final int row, TableViewCell cellObj) {
        int kind = graphRows.indexOfPair(sec, row);
        if (kind == 0) {
            ItemPickerDialog dlg = new ItemPickerDialog(getThisContext());
            dlg.setTitle(AppUtils.localize("Graph"));
            // Choosing a graph takes two steps: first a metric, then a series for that metric. The
            // index passed back is read as a MetricType code, then as a StatsColumn id.
            dlg.addItems(MetricGraphView.buildItemTable());
            dlg.setListener(new ItemPickerDialog.ItemListener() {
                @Override
                void onItemSelected(int itemIndex) {
                    MetricType itm = MetricType.fromCode(itemIndex);
                    // The series list depends on the chosen metric, so the second picker is built
                    // only after the first returns a real metric.
                    if (itm != MetricType.None) {
                        ItemPickerDialog sdlg = new ItemPickerDialog(getThisContext());
                        sdlg.setTitle(AppUtils.localize("Graph"));
                        sdlg.addItems(MetricGraphView.buildStatsTable(itm));
                        sdlg.setListener(new ItemPickerDialog.ItemListener() {
                            @Override
                            void onItemSelected(int itemIndex) {
                                StatsColumn series = StatsColumn.fromId(itemIndex);
                                if (series != StatsColumn.None) {
                                    StopwatchPageList.postWillChangeNotification();
                                    // The stored display mode combines metric and series through
                                    // resolveSeriesType; the whole grid is rebuilt because the
                                    // graph row's detail text changes.
                                    graph.setDisplayMode(MetricGraphView.resolveSeriesType(itm, series));
                                    StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                                    StopwatchPageList.postDidChangeNotification();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }
                            @Override
                            Integer getSelectedIndex() { return null; }
                        });
                        sdlg.show();
                    }
                }
                @Override
                Integer getSelectedIndex() { return null; }
            });
            dlg.show();
        }
        else if (kind == 1) {
            NumberPickerDialog dlg = new NumberPickerDialog(getThisContext());
            dlg.setTitle(AppUtils.localize("PaneSize"));
            dlg.setPlacesLeft(2);
            dlg.setPlacesRight(0);
            dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                @Override
                void onPrepare(NumberPickerDialog cdlg) {
                    cdlg.setIntValue(graph.getPaneSize());
                }
                @Override
                void onValueSelected(NumberPickerDialog cdlg, boolean confirmed) {
                    // A cancelled pick or an unchanged value is ignored, a positive value is
                    // stored, and zero or less shows an alert instead.
                    if (!confirmed) return;
                    int siz = cdlg.getIntValue();
                    if (siz != graph.getPaneSize()) {
                        if (siz > 0) {
                            StopwatchPageList.postWillChangeNotification();
                            graph.setPaneSize(siz);
                            // graph lives in the current list, so the same instance is set again
                            // to store it; only this row's cell needs refreshing.
                            StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                            StopwatchPageList.postDidChangeNotification();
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
        }
    }

}
