/*
 * Shows zone sets grouped by type in a grouped table and either edits them or returns a choice.
 * reloadZoneSets rebuilds zoneSets as one marker per type followed by that type's zone sets, and
 * the grid callbacks read cells by column and row pairs from it. In select mode, set through
 * SelectArgs extras read in onBeforeCreate, tapping a zone set writes its ID into ResultWriter and
 * finishes; otherwise taps and the Add menu open ZoneSetActivity modally. A long press offers
 * make-preferred and delete, each followed by a reload and rebuild.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/** Lists the zone sets, optionally letting the user select one.
 */
public final class ZoneSetsActivity extends BaseChartScreen {


    private boolean selectMode;
    private int selectedZoneSetId;
    @SuppressWarnings("FieldCanBeLocal")
    private ResultWriter resultWriter;
    /**
     * Stays null until reloadZoneSets first runs from updateLaunchState, so the grid callbacks
     * that read it depend on that having happened.
     */
    private MarkerTable zoneSets;

    private void finishWithResult() {

        // A non-modal screen neither sets a result nor finishes here.
        if (isModal()) {

            if (selectMode) {

                // Only select mode returns the chosen ID, with RESULT_OK; otherwise the screen
                // just closes.
                setResult(Activity.RESULT_OK, resultWriter.getIntent());
            }

            finish();
        }
    }

    private void reloadZoneSets() {

        zoneSets = MarkerTable.create();
        final ArrayList<ZoneSet> all = ZoneSet.all();
        final ArrayList<ZoneSetType> types = ZoneSet.allTypesSorted();
        for (final ZoneSetType type : types) {

            // A type's header marker is added only before its first zone set, so types with no
            // zone sets get no group.
            boolean first = true;
            for (final ZoneSet zoneSet : all) {

                if (zoneSet.getType() == type) {

                    if (first) {

                        zoneSets.addMarkerWith(zoneSet.getTypeName());
                        first = false;
                    }

                    zoneSets.addUnkeyed(zoneSet);
                }
            }
        }
    }

    @Override
    int getCellKind(final int column, final int row) {
        return 0;
    }

    @Override
    String getSubtitle(final int column) {

        return (String)zoneSets.getMarkerValue(column);
    }

    @Override
    void onContentReady() {

        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize((selectMode) ? "Select" : "Zones"));
    }

    @Override
    void onBeforeCreate() {

        super.onBeforeCreate();

        final SelectArgs selectArgs = new SelectArgs(getIntent());
        selectedZoneSetId = selectArgs.getSelectedZoneSetId();
        selectMode = selectArgs.isSelect();
        // The writer is created up front so a tap in select mode has an intent to fill.
        resultWriter = new ResultWriter();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final SubMenu addMenu = menu.addSubMenu(AppUtils.localize("Add"));
        addMenu.setIcon(AppUtils.loadTintedIcon("icon_add.png", ThemeColors.toolbarTint));
        addMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        final MenuItem.OnMenuItemClickListener onClick = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                final ZoneSetType setType = ZoneSetType.fromId(item.getItemId());
                // The Cancel item carries ZoneSetType.None's ID, so it closes the menu without
                // opening an editor.
                if (setType != ZoneSetType.None) {

                    final ZoneSetActivity.ZoneSetIntent setIntent = new ZoneSetActivity.ZoneSetIntent();
                    setIntent.setZoneSetType(setType);
                    setIntent.setModal(true);
                    setIntent.start(getThisContext());
                }

                return(true);
            }
        };

        final ArrayList<ZoneSetType> types = ZoneSet.allTypesSorted();
        for (final ZoneSetType type : types) {

            // Each item's ID is its type's ID, which the listener turns back into the type with
            // fromId.
            addMenu.add(0, type.getId(),0, ZoneSet.nameForType(type)).setOnMenuItemClickListener(onClick);
        }

        addMenu.add(0, ZoneSetType.None.getId(), 0, AppUtils.localize("Cancel")).setOnMenuItemClickListener(onClick);

        return(true);
    }

    @Override
    void updateLaunchState() {

        super.updateLaunchState();
        // Reloads zoneSets before rebuilding the grid so the table reflects the current list of
        // zone sets.
        reloadZoneSets();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(final int column, final int row, TableViewCell cell) {

        if (cell == null) {

            // New cells use the subtitle style so the summary from formatSummary shows under the
            // name.
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
        }

        final ZoneSet zoneSet = (ZoneSet) zoneSets.getValueByPair(column, row);
        if (zoneSet != null) {

            final int typeCount = ZoneSet.countForType(zoneSet.getType());
            // The star marks the selected set only when its type has more than one zone set.
            if (zoneSet.isSelected() && typeCount > 1) {

                cell.setText(AppUtils.format("%s %s", zoneSet.getName().getString(), "\u2731"));
            }
            else {

                cell.setText(zoneSet.getName().getString());
            }

            cell.setDetailText(zoneSet.formatSummary());

            if (selectMode) {

                // Checkmarks the set whose ID came in through SelectArgs; with no extra, the ID
                // defaults to 0.
                cell.setAccessoryType((zoneSet.getId() == selectedZoneSetId) ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
            }
            else {

                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            }

            cell.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        return(cell);
    }

    @Override
    void onCellSelected(final int column, final int row, final TableViewCell cell) {

        final ZoneSet zoneSet = (ZoneSet) zoneSets.getValueByPair(column, row);
        if (zoneSet != null) {

            if (selectMode) {

                resultWriter.putSelectedZoneSetId(zoneSet.getId());
                finishWithResult();
            }
            else {

                final ZoneSetActivity.ZoneSetIntent setIntent = new ZoneSetActivity.ZoneSetIntent();
                setIntent.setZoneSetId(zoneSet.getId());
                setIntent.setModal(true);
                setIntent.start(getThisContext());
            }
        }
    }

    @Override
    boolean onCellLongClicked(final int column, final int row, final TableViewCell cell) {

        final PopupMenuWrapper sheet = new PopupMenuWrapper(getThisContext(), cell);
        final ZoneSet zoneSet = (ZoneSet) zoneSets.getValueByPair(column, row);
        if (zoneSet != null) {

            if (!zoneSet.isSelected()) {

                sheet.addItem(0, AppUtils.localize("ZonesMakePreferred"));
            }

            sheet.addItem(1, AppUtils.localize("Delete"));
            sheet.addEntry(2, AppUtils.localize("Cancel"));

            sheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                @Override
                void onItemSelected(PopupMenuWrapper actionSheet, int itemIndex) {

                    // Indices match the addItem calls above; 2, Cancel, falls through and changes
                    // nothing.
                    if (itemIndex == 0) {

                        zoneSet.selectExclusive();
                        // Each action reloads zoneSets before rebuilding, since the grid reads
                        // only from that table.
                        reloadZoneSets();
                        TableView.rebuildIfPresent(getGridView());
                    }
                    else if (itemIndex == 1) {

                        zoneSet.deleteFromDb();
                        reloadZoneSets();
                        TableView.rebuildIfPresent(getGridView());
                    }
                }
            });

            sheet.show();
        }

        return(true);
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(final int column) {
        return zoneSets.countMatching(column);
    }

    @Override
    int getColumnCount() {
        return zoneSets.size();
    }

    static final class SelectArgs extends MeterActivity.ActivityIntent {

        SelectArgs() {
            super(ZoneSetsActivity.class);
        }

        SelectArgs(final Intent intent) {
            super(intent);
        }

        boolean isSelect() {
            // Select mode is off when the extra is absent.
            return(getIntent().getBooleanExtra(prefixKey("select"), false));
        }

        int getSelectedZoneSetId() {
            // SelectArgs and ResultWriter both pass selectedZoneSetID through prefixKey, so the
            // caller reading the result uses the same key it supplied.
            return getIntent().getIntExtra(prefixKey("selectedZoneSetID"), 0);
        }
    }

    static final class ResultWriter extends MeterActivity.IntentBase {

        void putSelectedZoneSetId(final int zoneSetId) {

            getIntent().putExtra(prefixKey("selectedZoneSetID"), zoneSetId);
        }
    }
}
