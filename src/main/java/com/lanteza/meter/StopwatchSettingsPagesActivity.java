/*
 * Lets the user arrange the stopwatch pages kept in the shared StopwatchPageList: the grid shows
 * one row per page plus a reset row, and tapping, long-pressing or the Add menu item edits that
 * list. Every edit follows one order: postWillChangeNotification, change the list taken from
 * getInstance, setInstance(..., true), postDidChangeNotification, then reloadPages and a grid
 * refresh. Page rows are addressed by row, which is used directly as an index into getPages(), so
 * pageRows has to be rebuilt after each change to keep the row count and order in step with the
 * list. Tapping a page opens that page's own settings screen; tapping reset asks first.
 */
package com.lanteza.meter;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

public final class StopwatchSettingsPagesActivity extends BaseChartScreen {

    /**
     * Binds the base ActivityIntent to this class, so starting it opens this screen.
     */
    final static class PagesActivityLink extends MeterActivity.ActivityIntent {
        PagesActivityLink() {
            super(StopwatchSettingsPagesActivity.class);
        }
    }

    /**
     * Static, so one table is shared by every instance of this screen; reloadPages, which
     * updateLaunchState and every edit handler call, replaces it with a fresh table.
     */
    private static MarkerTable pageRows;

    /**
     * Add-page choices, each keyed by a RunLayout id; built in onContentReady and handed to the
     * picker each time Add is tapped.
     */
    private OptionList pageList;

    /**
     * Moves the page at op to np by removing it first, so np counts in the shortened list: with
     * pages A,B,C, movePage(0, 2) leaves B,C and then inserts A at 2, giving B,C,A. The caller
     * still has to reload pageRows and refresh the grid.
     */
    private void movePage(int op, int np) {
        StopwatchPageList.postWillChangeNotification();
        StopwatchPageList curPages = StopwatchPageList.getInstance();
        // The page object is held before removal so the same object can be reinserted.
        StopwatchPage clsPage = curPages.getPages().get(op);
        curPages.removePage(op);
        curPages.insertPage(clsPage, np);
        StopwatchPageList.setInstance(curPages, true);
        StopwatchPageList.postDidChangeNotification();
    }

    private void reloadPages() {
        // One kind-0 row per page, then a separate section holding the reset row.
        pageRows = MarkerTable.create();
        pageRows.addMarkerAt(0);
        StopwatchPageList curPages = StopwatchPageList.getInstance();
        // Page rows carry no text of their own; getCell fills them from the page itself.
        for (int i = 0; i < curPages.getPages().size(); i++) pageRows.addValueNoData(0);
        pageRows.addMarker();
        // The reset row is kind 1, which getCell centres and onCellSelected turns into a
        // confirm-then-reset.
        pageRows.addValue(1, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    @Override
    int getColumnCount() { return pageRows.size(); }

    @Override
    int getRowHeight(int sec) { return pageRows.countMatching(sec); }

    @Override
    int getRowCount() { return pageRows.maxOrder(); }

    @Override
    int getCellKind(int sec, int row) {
        // getCell, onCellSelected and onCellLongClicked use the same lookup, so the number
        // returned here decides which of their branches a row takes: 0 for pages, 1 for reset.
        return pageRows.indexOfPair(sec, row);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        // Populate the add-page picker.
        pageList = OptionList.create();
        // Each entry's id is the RunLayout id, which onItemSelected turns back into a layout with
        // RunLayout.fromId.
        pageList.addText(RunLayout.Blank.getId(),                  StopwatchPage.nameOf(RunLayout.Blank));
        pageList.addText(RunLayout.MainOverview.getId(),           StopwatchPage.nameOf(RunLayout.MainOverview));
        pageList.addText(RunLayout.MainStats.getId(),              StopwatchPage.nameOf(RunLayout.MainStats));
        pageList.addText(RunLayout.MainStatsAndMap.getId(),        StopwatchPage.nameOf(RunLayout.MainStatsAndMap));
        pageList.addText(RunLayout.ElevationStatsAndGraph.getId(), StopwatchPage.nameOf(RunLayout.ElevationStatsAndGraph));
        pageList.addText(RunLayout.SpeedPaceStatsAndGraph.getId(), StopwatchPage.nameOf(RunLayout.SpeedPaceStatsAndGraph));
        // Sensor-based layouts are offered only when the Sensors feature is allowed; the blocks
        // below gate other layouts by tier in the same way.
        if (FeatureGate.isAllowed(Feature.Sensors)) {
            pageList.addText(RunLayout.HeartRateStatsAndGraph.getId(),  StopwatchPage.nameOf(RunLayout.HeartRateStatsAndGraph));
            pageList.addText(RunLayout.CycleCadenceStatsAndGraph.getId(), StopwatchPage.nameOf(RunLayout.CycleCadenceStatsAndGraph));
            pageList.addText(RunLayout.HeartRateGraph.getId(),          StopwatchPage.nameOf(RunLayout.HeartRateGraph));
            pageList.addText(RunLayout.CycleCadenceGraph.getId(),       StopwatchPage.nameOf(RunLayout.CycleCadenceGraph));
            pageList.addText(RunLayout.PowerStatsAndGraph.getId(),      StopwatchPage.nameOf(RunLayout.PowerStatsAndGraph));
            pageList.addText(RunLayout.PowerGraph.getId(),              StopwatchPage.nameOf(RunLayout.PowerGraph));
            pageList.addText(RunLayout.PowerStats.getId(),              StopwatchPage.nameOf(RunLayout.PowerStats));
        }
        if (FeatureGate.checkTier(Feature.Pedometer)) {
            pageList.addText(RunLayout.StepCadenceStatsAndGraph.getId(), StopwatchPage.nameOf(RunLayout.StepCadenceStatsAndGraph));
            pageList.addText(RunLayout.StepCadenceGraph.getId(),       StopwatchPage.nameOf(RunLayout.StepCadenceGraph));
        }
        pageList.addText(RunLayout.Map.getId(),                    StopwatchPage.nameOf(RunLayout.Map));
        pageList.addText(RunLayout.SpeedPaceGraphAndElevationGraph.getId(), StopwatchPage.nameOf(RunLayout.SpeedPaceGraphAndElevationGraph));
        pageList.addText(RunLayout.SpeedPaceGraph.getId(),         StopwatchPage.nameOf(RunLayout.SpeedPaceGraph));
        pageList.addText(RunLayout.Splits.getId(),                 StopwatchPage.nameOf(RunLayout.Splits));
        if (FeatureGate.checkTier(Feature.Intervals)) {
            pageList.addText(RunLayout.Intervals.getId(),          StopwatchPage.nameOf(RunLayout.Intervals));
        }
        if (FeatureGate.checkTier(Feature.Zones)) {
            pageList.addText(RunLayout.HeartRateZones.getId(),     StopwatchPage.nameOf(RunLayout.HeartRateZones));
        }
        pageList.addText(RunLayout.Odometers.getId(),              StopwatchPage.nameOf(RunLayout.Odometers));
        ActivityType type = AppUtils.getActivityType();
        // Workout and Progress pages are offered with the Plans tier, or without it when the
        // current activity type is Run or Run5K.
        if (FeatureGate.checkTier(Feature.Plans) || type == ActivityType.Run || type == ActivityType.Run5K) {
            pageList.addText(RunLayout.Workout.getId(),            StopwatchPage.nameOf(RunLayout.Workout));
            pageList.addText(RunLayout.Progress.getId(),           StopwatchPage.nameOf(RunLayout.Progress));
        }
        if (FeatureGate.isAllowed(Feature.MusicPlayer)) {
            pageList.addText(RunLayout.Music.getId(),              StopwatchPage.nameOf(RunLayout.Music));
        }
        pageList.addText(RunLayout.LargeAndSmallStats.getId(),     StopwatchPage.nameOf(RunLayout.LargeAndSmallStats));
        if (FeatureGate.isAllowed(Feature.Weather)) {
            pageList.addText(RunLayout.WeatherAndRoute.getId(),    StopwatchPage.nameOf(RunLayout.WeatherAndRoute));
        }
        // The Test layout is listed only in test mode 1 or 2.
        if (AppUtils.isTestMode(1) || AppUtils.isTestMode(2)) {
            pageList.addText(RunLayout.Test.getId(),               StopwatchPage.nameOf(RunLayout.Test));
        }
        pageList.refresh();
        setTitle(AppUtils.localize("Pages"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The handler checks the page count on each tap, so the limit follows any deletions made
        // in between.
        MenuItem addItem = menu.add(AppUtils.localize("Add"));
        addItem.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.accent));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                StopwatchPageList curPages = StopwatchPageList.getInstance();
                // At most 16 pages can be configured.
                if (curPages.getPages().size() < 16) {
                    ItemPickerDialog dlg = new ItemPickerDialog(getThisContext());
                    dlg.setTitle(AppUtils.localize("SettingsAddPage"));
                    dlg.addItems(pageList);
                    dlg.setListener(new ItemPickerDialog.ItemListener() {
                        @Override
                        void onItemSelected(int itemIndex) {
                            // itemIndex is the RunLayout id stored by addText; the new page is
                            // inserted at index 0, so it lands at the top and every existing page
                            // moves down one row.
                            RunLayout pageLayout = RunLayout.fromId(itemIndex);
                            StopwatchPageList.postWillChangeNotification();
                            StopwatchPageList pages = StopwatchPageList.getInstance();
                            pages.insertPage(StopwatchPageList.createPage(pageLayout), 0);
                            StopwatchPageList.setInstance(pages, true);
                            StopwatchPageList.postDidChangeNotification();
                            // The row count changes, so pageRows is rebuilt and the whole grid
                            // rebuilt rather than single cells refreshed.
                            reloadPages();
                            TableView.rebuildIfPresent(getGridView());
                        }
                        @Override
                        Integer getSelectedIndex() { return null; }
                    });
                    dlg.show();
                }
                else {
                    showPageLimit();
                }
                // Returns true whether or not the picker opened, so the tap counts as handled
                // either way.
                return true;
            }
        });
        return true;
    }

    /** Tells that no page can be added past the limit of 16. */
    private void showPageLimit() {
        // Only an OK button and no listener are set, so the dialog only informs and changes
        // nothing.
        FadingAlertDialog fad = new FadingAlertDialog(getThisContext());
        fad.setTitle(AppUtils.localize("StopwatchPageLimitTitle"));
        fad.setMessage(AppUtils.localize("StopwatchPageLimitMessage"));
        fad.setPositiveButton(AppUtils.localize("OK"));
        fad.show();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rebuilding pageRows before the grid keeps the row count equal to the number of pages the
        // shared list holds now.
        reloadPages();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int sec, int row, TableViewCell cellObj) {
        // A passed-in cellObj is reused as it is, so its style and accessories stay as they were
        // when it was made; only text, detail text and gravity are set on every call.
        int kind = pageRows.indexOfPair(sec, row);
        if (cellObj == null) {
            if (kind == 0) {
                cellObj = new TableViewCell(getThisContext());
                cellObj.setStyle(TableViewCell.CellStyle.Subtitle);
                cellObj.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cellObj.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cellObj.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            }
            else {
                cellObj = new TableViewCell(getThisContext());
                cellObj.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cellObj.setAccessoryType(TableViewCell.AccessoryType.None);
                cellObj.setEditingAccessoryType(TableViewCell.AccessoryType.None);
            }
        }
        // Default text from the table; page rows overwrite it below.
        cellObj.setText(pageRows.findText(sec, row));
        if (kind == 0) {
            StopwatchPageList curPages = StopwatchPageList.getInstance();
            // row doubles as the page index, which holds only while pageRows was rebuilt after the
            // last change to the list.
            StopwatchPage page = curPages.getPages().get(row);
            String pageName = page.getDisplayName();
            // A page's own name wins; otherwise its pane names are shown, with the pane subtitle
            // as detail text when there is one. Detail text is set to null in the other cases so a
            // reused cell does not keep an old subtitle.
            if (pageName != null && !pageName.isEmpty()) {
                cellObj.setText(pageName);
                cellObj.setDetailText(null);
            } else {
                String nms = page.getPaneNames();
                String subtitle = page.getPaneSubtitle();
                if (subtitle != null && !subtitle.isEmpty()) {
                    cellObj.setText(nms);
                    cellObj.setDetailText(subtitle);
                } else {
                    cellObj.setText(nms);
                    cellObj.setDetailText(null);
                }
            }
        }
        else if (kind == 1) {
            cellObj.setTextGravity(Gravity.CENTER_HORIZONTAL);
        }
        return cellObj;
    }

    @Override
    void onCellSelected(final int sec, final int row, TableViewCell cellObj) {
        int kind = pageRows.indexOfPair(sec, row);
        if (kind == 0) {
            // Opens the chosen page's settings, passing row as the page index and marking the
            // screen modal.
            StopwatchPageSettingsActivity.StopwatchPageIndexIntent intent = new StopwatchPageSettingsActivity.StopwatchPageIndexIntent();
            intent.setPageIndex(row);
            intent.setModal(true);
            intent.start(getThisContext());
        }
        else if (kind == 1) {
            // Reset asks for confirmation; only Yes calls StopwatchPageList.reset(true) and
            // rebuilds the rows.
            FadingAlertDialog fad = new FadingAlertDialog(getThisContext());
            fad.setTitle(AppUtils.localize("AreYouSureTitle"));
            fad.setNegativeButton(AppUtils.localize("No"));
            fad.setPositiveButton(AppUtils.localize("Yes"));
            fad.setListener(new FadingAlertDialog.DialogListener() {
                @Override
                void onPositive() {
                    StopwatchPageList.postWillChangeNotification();
                    StopwatchPageList.reset(true);
                    StopwatchPageList.postDidChangeNotification();
                    reloadPages();
                    TableView.rebuildIfPresent(getGridView());
                }
            });
            fad.show();
        }
    }

    @Override
    boolean onCellLongClicked(final int sec, final int row, TableViewCell cellObj) {
        // Stays false unless a menu is shown, so a long-press on the reset row, or when fewer than
        // two pages exist, returns false.
        boolean result = false;
        int kind = pageRows.indexOfPair(sec, row);
        if (kind == 0) {
            StopwatchPageList curPages = StopwatchPageList.getInstance();
            int smx = curPages.getPages().size();
            if (smx > 1) {
                result = true;
                PopupMenuWrapper psm = new PopupMenuWrapper(getThisContext(), cellObj);
                // Items are offered only where they move the page: with 4 pages, row 0 gets
                // MoveDown and MoveBottom, row 1 adds MoveUp, row 2 gets MoveTop, MoveUp and
                // MoveDown, and row 3 gets MoveTop and MoveUp. MoveTop needs row > 1 and
                // MoveBottom needs row < smx - 2 because a single step already covers row 1 and
                // row smx - 2.
                if (row > 1) psm.addItem(0, AppUtils.localize("MoveTop"));
                if (row > 0) psm.addItem(1, AppUtils.localize("MoveUp"));
                if (row < smx - 1) psm.addItem(2, AppUtils.localize("MoveDown"));
                if (row < smx - 2) psm.addItem(3, AppUtils.localize("MoveBottom"));
                psm.addItem(5, AppUtils.localize("Duplicate"));
                psm.addItem(4, AppUtils.localize("Delete"));
                // Cancel uses id 6, which no branch in the listener handles, so picking it changes
                // nothing.
                psm.addEntry(6, AppUtils.localize("Cancel"));
                psm.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper popup, int itm) {
                        if (itm == 0) {
                            // A move to an end shifts every row in between, so the whole grid is
                            // rebuilt.
                            movePage(row, 0);
                            reloadPages();
                            TableView.rebuildIfPresent(getGridView());
                        }
                        else if (itm == 1) {
                            // Only two rows swap content and the count is unchanged, so just those
                            // two cells are refreshed.
                            movePage(row, row - 1);
                            reloadPages();
                            TableView.refreshCellIn(getGridView(), sec, row);
                            TableView.refreshCellIn(getGridView(), sec, row - 1);
                        }
                        else if (itm == 2) {
                            movePage(row, row + 1);
                            reloadPages();
                            TableView.refreshCellIn(getGridView(), sec, row);
                            TableView.refreshCellIn(getGridView(), sec, row + 1);
                        }
                        else if (itm == 3) {
                            StopwatchPageList curPages = StopwatchPageList.getInstance();
                            // size() - 1 is read before movePage removes the page, so after
                            // removal it equals the shortened size and insertPage puts the page
                            // last: with 3 pages np is 2, and the page goes after the other two.
                            movePage(row, curPages.getPages().size() - 1);
                            reloadPages();
                            TableView.rebuildIfPresent(getGridView());
                        }
                        else if (itm == 5) {
                            FadingAlertDialog fad = new FadingAlertDialog(getThisContext());
                            fad.setTitle(AppUtils.localize("DuplicatePage"));
                            fad.setMessage(AppUtils.localize("AreYouSureSentence"));
                            fad.setNegativeButton(AppUtils.localize("Cancel"));
                            fad.setPositiveButton(AppUtils.localize("OK"));
                            fad.setListener(new FadingAlertDialog.DialogListener() {
                                @Override
                                void onPositive() {
                                    // The 16-page limit applies to copies as well.
                                    if (StopwatchPageList.getInstance().getPages().size() >= 16) {
                                        showPageLimit();
                                        return;
                                    }
                                    StopwatchPageList.postWillChangeNotification();
                                    StopwatchPageList curPages = StopwatchPageList.getInstance();
                                    StopwatchPage srcPage = curPages.getPages().get(row);
                                    // The copy is built from srcPage and renamed with the
                                    // localized copy format around the source's display name, or
                                    // around its pane names if it has none.
                                    StopwatchPage nPage = new StopwatchPage(srcPage);
                                    String nnm = srcPage.getDisplayName();
                                    if (nnm == null || nnm.isEmpty()) nnm = srcPage.getPaneNames();
                                    nPage.setPageName(AppUtils.format(AppUtils.localize("SAEActivityCopyFmt"), nnm));
                                    // The copy goes right after the source's position when there
                                    // is one: with 3 pages and pi = 1 it is inserted at 2; with pi
                                    // = 2, 3 is not below the size, so it is appended; a negative
                                    // position also appends.
                                    int pi = srcPage.getPosition();
                                    if (pi >= 0) {
                                        if (pi + 1 < curPages.getPages().size()) {
                                            curPages.insertPage(nPage, pi + 1);
                                        }
                                        else curPages.addPage(nPage);
                                    }
                                    else curPages.addPage(nPage);
                                    StopwatchPageList.setInstance(curPages, true);
                                    StopwatchPageList.postDidChangeNotification();
                                    reloadPages();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            });
                            fad.show();
                        }
                        else if (itm == 4) {
                            // Deletion has no confirmation; since the menu only appears with two
                            // or more pages, at least one remains.
                            StopwatchPageList.postWillChangeNotification();
                            StopwatchPageList curPages = StopwatchPageList.getInstance();
                            curPages.removePage(row);
                            StopwatchPageList.setInstance(curPages, true);
                            StopwatchPageList.postDidChangeNotification();
                            reloadPages();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    }
                });
                psm.show();
            }
        }
        return result;
    }

}
