/*
 * Edits one zone set, a named list of zone thresholds with a maximum value, in a grouped table
 * screen. onBeforeCreate loads a stored set by id or builds a new one from the type passed in the
 * intent. createContentView puts a range/percent tab row, plus an automatic/manual tab row for
 * heart rate and power sets, above the grid. rebuildRows fills zoneTable with cell kinds that
 * getCell, onCellSelected and the count overrides read back by section and row. Edits run through
 * dialogs whose fill and apply helpers act on the cell saved in selectedSection and selectedRow.
 * Stored sets are saved on each change; new sets are saved only through Done.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Screen for one zone set. All edits change the zoneSet field in memory first, and saveIfPersisted
 * writes them out only once the set has a stored id.
 */
public final class ZoneSetActivity extends BaseChartScreen {

    /**
     * The set being edited. It is loaded or created in onBeforeCreate, and almost every other
     * method reads it.
     */
    private ZoneSet zoneSet;
    /**
     * Row model rebuilt from scratch by rebuildRows. It maps each (section, row) to a cell kind
     * from 0 to 8 and, for zone rows, to a zone index. It must be rebuilt after any change to zone
     * count, mode or selection, or the lookups point at the wrong rows.
     */
    private MarkerTable zoneTable;
    /**
     * Kept so that updateTabTitle can relabel the percent tab after the view exists.
     */
    private TabLayout rangeTabs;
    /**
     * Tab labels for range mode: position 0 shows absolute values and position 1 shows
     * percentages.
     */
    private OptionList rangeLabels;
    /**
     * Tab labels for mode: position 0 is automatic and position 1 is manual, which is why
     * invertedIndex maps true to 0.
     */
    private OptionList modeLabels;
    /**
     * False by default, so the screen opens on the absolute-value tab. When true, value cells also
     * show a percentage and zone edits are entered as percentages.
     */
    private boolean usePercent;
    /**
     * Sex options reused both for the detail text of the sex row and for the item picker.
     */
    private OptionList sexChoices;

    /**
     * Section of the cell most recently tapped. fillEditorValue, applyEditorValue, the pace
     * helpers and updateZoneBounds read this and selectedRow instead of taking parameters, so
     * onCellSelected must set both before it opens a dialog.
     */
    private int selectedSection;

    private int selectedRow;

    /**
     * Wraps the launch intent. The zone set id and type travel as extras whose keys pass through
     * prefixKey, so reads and writes must use the same accessors.
     */
    static final class ZoneSetIntent extends MeterActivity.ActivityIntent {
        ZoneSetIntent() {
            super(ZoneSetActivity.class);
        }

        int getZoneSetId() {
            // A missing extra yields 0, which onBeforeCreate then checks with
            // ZoneSet.isPersistedId.
            return getIntent().getIntExtra(prefixKey("zoneSetID"), 0);
        }

        ZoneSetType getZoneSetType() {
            // A missing extra falls back to ZoneSetType.None.
            return ZoneSetType.fromId(getIntent().getIntExtra(prefixKey("zoneSetTypeID"), ZoneSetType.None.getId()));
        }

        void setZoneSetId(int zoneSetId) {
            getIntent().putExtra(prefixKey("zoneSetID"), zoneSetId);
        }

        void setZoneSetType(ZoneSetType type) {
            getIntent().putExtra(prefixKey("zoneSetTypeID"), type.getId());
        }

        ZoneSetIntent(Intent incoming) {
            super(incoming);
        }
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        ZoneSetIntent intent = new ZoneSetIntent(getIntent());
        int zoneSetId = intent.getZoneSetId();
        
        String title;

        // A stored id loads the existing set. Any other id starts a new, unsaved set of the
        // requested type, and the title tells the two cases apart.
        if (ZoneSet.isPersistedId(zoneSetId)) {
            zoneSet = ZoneSet.byId(zoneSetId);
            title = AppUtils.localize("Zones");
        } else {
            title = AppUtils.localize("ZonesAddZones");
            ZoneSetType type = intent.getZoneSetType();
            
            switch (type) {
                // Of the new sets, only heart rate sets are switched to automatic here. Every
                // other type keeps whatever its factory sets.
                case HeartRate:
                    zoneSet = ZoneSet.newHeartRate();
                    zoneSet.setAutomatic(true);
                    break;
                case Speed:
                    zoneSet = ZoneSet.newSpeed();
                    break;
                case CycleSpeed:
                    zoneSet = ZoneSet.newCycleSpeed();
                    break;
                case RunSpeed:
                    zoneSet = ZoneSet.newRunSpeed();
                    break;
                case WalkSpeed:
                    zoneSet = ZoneSet.newWalkSpeed();
                    break;
                case RunPace:
                    zoneSet = ZoneSet.newRunPace();
                    break;
                case WalkPace:
                    zoneSet = ZoneSet.newWalkPace();
                    break;
                case CycleCadence:
                    zoneSet = ZoneSet.newCycleCadence();
                    break;
                case StepCadence:
                    zoneSet = ZoneSet.newStepCadence();
                    break;
                case Power:
                    zoneSet = ZoneSet.newPower();
                    break;
                case None:
                    break;
                // Types without a dedicated factory get an empty set that carries just the type.
                default:
                    zoneSet = new ZoneSet();
                    zoneSet.setType(type);
                    break;
            }
        }

        // The option values are the tab positions later read back by onRangeTabSelected and
        // setAutomatic.
        rangeLabels = OptionList.create();
        rangeLabels.addWithValue(0, AppUtils.localize("ZonesRange"));
        rangeLabels.addWithValue(1, AppUtils.localize("ZonesPercent"));
        modeLabels = OptionList.create();
        modeLabels.addWithValue(0, AppUtils.localize("ActivityZoneSetAutomatic"));
        modeLabels.addWithValue(1, AppUtils.localize("ActivityZoneSetManual"));
        sexChoices = SettingsActivity.buildSexOptions();
        
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    View createContentView() {
        super.createContentView();

        LinearLayout content = new LinearLayout(getThisContext());
        content.setOrientation(LinearLayout.VERTICAL);

        rangeTabs = new TabLayout(getThisContext());
        
        // The tab matching the current usePercent is selected before the listener is attached, so
        // building the tabs does not trigger onRangeTabSelected.
        for (int i = 0; i < rangeLabels.size(); i++) {
            TabLayout.Tab tab = rangeTabs.newTab();
            tab.setText((CharSequence) rangeLabels.valueAt(i));
            rangeTabs.addTab(tab);
            if (i == booleanIndex(usePercent)) {
                tab.select();
            }
        }

        rangeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is mapped to usePercent and, on a change, the rows are rebuilt.
                onRangeTabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        
        content.addView(rangeTabs);
        
        // Only heart rate and power sets get the automatic/manual switch, matching the types for
        // which rebuildRows adds the age, sex or threshold power rows.
        if (zoneSet.getType() == ZoneSetType.HeartRate || zoneSet.getType() == ZoneSetType.Power) {
            TabLayout modeTabs = new TabLayout(getThisContext());

            for (int i = 0; i < modeLabels.size(); i++) {
                TabLayout.Tab tab = modeTabs.newTab();
                tab.setText((CharSequence) modeLabels.valueAt(i));
                modeTabs.addTab(tab);
                // As with the range tabs, the initial selection happens before the listener
                // exists, so no setAutomatic call or database write occurs during setup.
                if (i == invertedIndex(zoneSet.isAutomatic())) {
                    tab.select();
                }
            }

            modeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setAutomatic(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            content.addView(modeTabs);
        }

        // The grid is added last, below the tab rows.
        getGridView().setStyle(TableView.TableStyle.Grouped);
        content.addView(getGridView());
        
        return content;
    }

    /**
     * Maps the automatic flag to a mode tab position: automatic gives 0 and manual gives 1.
     */
    private int invertedIndex(boolean automatic) {
        return automatic ? 0 : 1;
    }

    /**
     * Maps usePercent to a range tab position: percent gives 1 and range gives 0.
     */
    private int booleanIndex(boolean usePercent) {
        return usePercent ? 1 : 0;
    }

    /**
     * Any position other than 1 means range mode. The table is rebuilt only when the mode actually
     * flips, because reselecting the current tab needs no redraw.
     */
    private void onRangeTabSelected(int position) {
        boolean oldValue = usePercent;
        usePercent = position == 1;
        if (oldValue != usePercent) {
            rebuildRows();
            TableView.rebuildIfPresent(getGridView());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Add item appends a zone through addZone.
        final MenuItem add = menu.add(AppUtils.localize("Add"));
        add.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.accentColor));
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                addZone();
                return true;
            }
        });

        // Done appears only for a set with no stored id yet. Stored sets are saved as they are
        // edited, so they need no final step.
        if (!ZoneSet.isPersistedId(zoneSet.getId())) {
            final MenuItem done = menu.add(AppUtils.localize("Done"));
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmSave();
                    return true;
                }
            });
        }
        
        return true;
    }

    /**
     * Asks before saving a new set and requires a name. Each callback checks the name again when
     * its button is tapped instead of relying on the branch chosen when the dialog opened.
     */
    private void confirmSave() {
        if (zoneSet.getName().getLength() > 0) {
            final FadingAlertDialog confirm = new FadingAlertDialog(getThisContext());
            confirm.setTitle(AppUtils.localize("ZonesAddConfirmTitle"));
            confirm.setNegativeButton(AppUtils.localize("No"));
            confirm.setPositiveButton(AppUtils.localize("Yes"));
            confirm.setListener(new FadingAlertDialog.DialogListener() {
                @Override
                void onNegative() {
                    if (zoneSet.getName().getLength() > 0) {
                        finishIfAllowed();
                    }
                }

                @Override
                void onPositive() {
                    // Yes saves the set and then calls ensureSingleSelected so the zone sets stay
                    // consistent. It closes the screen only when it is shown modally.
                    if (zoneSet.getName().getLength() > 0) {
                        zoneSet.save();
                        ZoneSet.ensureSingleSelected();
                        finishIfAllowed();
                    }
                }
            });
            confirm.show();
        } else {
            // With no name, Discard closes a modal screen without saving, because the name is
            // still empty when it is tapped. Cancel just dismisses the dialog and leaves the
            // screen open.
            final FadingAlertDialog confirm = new FadingAlertDialog(getThisContext());
            confirm.setTitle(AppUtils.localize("ZonesNameRequiredTitle"));
            confirm.setMessage(AppUtils.localize("ZonesNameRequiredMessage"));
            confirm.setNegativeButton(AppUtils.localize("Cancel"));
            confirm.setPositiveButton(AppUtils.localize("Discard"));
            confirm.setListener(new FadingAlertDialog.DialogListener() {
                @Override
                void onNegative() {
                    if (zoneSet.getName().getLength() > 0) {
                        finishIfAllowed();
                    }
                }

                @Override
                void onPositive() {
                    if (zoneSet.getName().getLength() > 0) {
                        zoneSet.save();
                        ZoneSet.ensureSingleSelected();
                    }
                    finishIfAllowed();
                }
            });
            confirm.show();
        }
    }

    /**
     * Mode tab handler: position 0 means automatic and 1 means manual. refresh is true only when
     * the new position differs from the current flag, for example automatic with position 1.
     */
    private void setAutomatic(int position) {
        boolean oldValue = zoneSet.isAutomatic();
        boolean refresh =
                (oldValue && position == 1) ||
                (!oldValue && position == 0);
        // The flag is set even when it does not change, so a stored set gets the same value
        // written again.
        zoneSet.setAutomatic(position == 0);

        // For a stored set, only the automatic column is updated directly through a cached
        // statement, which is deactivated afterwards so it can be reused. The rest of the set is
        // not saved here.
        if (ZoneSet.isPersistedId(zoneSet.getId())) {
            SQLStatement s = SQLStatement.getCachedStatement(
                    "UPDATE activityZoneSet SET automatic=? WHERE zoneSetID=?");
            s.bindBoolean(zoneSet.isAutomatic());
            s.bindInt(zoneSet.getId());
            s.stepWithRetry(false);
            s.deactivate();
        }
        
        // A mode change lets ZoneSet.refreshZone recompute the zones. The rows are then rebuilt
        // because the age/sex or threshold power rows appear only in automatic mode.
        if (refresh) {
            ZoneSet.refreshZone(zoneSet);
            rebuildRows();
            TableView.rebuildIfPresent(getGridView());
        }
    }

    /**
     * A new zone starts at the set's current maximum, so it sorts at the top.
     */
    private void addZone() {
        HeartRateZoneTracker zone = new HeartRateZoneTracker();
        zone.setValue(zoneSet.getMaxValue());
        
        // If a heart rate set has no zones yet, setDefaultsFor fills it from the user's age and
        // sex before the new zone is appended to those defaults.
        if (zoneSet.getZoneCount() == 0 && zoneSet.getType() == ZoneSetType.HeartRate) {
            zoneSet.setDefaultsFor(AppUtils.getAge(), AppUtils.sex);
        }
        
        zoneSet.addZone(zone);

        saveIfPersisted();
        rebuildRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * The screen closes only when shown modally. Otherwise the dialogs leave it open.
     */
    private void finishIfAllowed() {
        if (isModal()) {
            finish();
        }
    }

    /**
     * Puts the current value of the selected cell into a number picker before it shows. Kind 3
     * shows threshold power, kind 4 shows a zone value and kind 6 shows the maximum.
     */
    private void fillEditorValue(NumberPickerDialog dialog) {
        int cellKind = zoneTable.indexOfPair(selectedSection, selectedRow);
        switch (cellKind) {
            case 3:
                dialog.setIntValue(AppUtils.thresholdPower);
                break;
            case 4: {
                HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                if (usePercent) {
                    // In percent mode a zone is shown as a share of the reference value, which is
                    // threshold power for power sets that have one and the maximum otherwise. For
                    // example, 152 against a maximum of 190 shows 80.
                    double percent = zoneSet.getMaxValue() != 0 ? (zone.getValue() * 100 / getReferenceValue()) : 0;
                    dialog.setDoubleValue(percent);
                } else {
                    switch (zoneSet.getType()) {
                        case Speed:
                        case CycleSpeed:
                        case RunSpeed:
                        case WalkSpeed:
                            // Speeds are stored in internal units and converted to the user's
                            // distance unit for display, and applyEditorValue divides by the same
                            // factor to reverse this.
                            dialog.setDoubleValue(AppUtils.convertSpeed(AppUtils.distanceUnit, zone.getValue()));
                            break;
                        default:
                            dialog.setDoubleValue(zone.getValue());
                            break;
                    }
                }
                break;
            }
            case 6: {
                switch (zoneSet.getType()) {
                    case Speed:
                    case CycleSpeed:
                    case RunSpeed:
                    case WalkSpeed:
                        dialog.setDoubleValue(AppUtils.convertSpeed(AppUtils.distanceUnit, zoneSet.getMaxValue()));
                        break;
                    default:
                        dialog.setDoubleValue(zoneSet.getMaxValue());
                        break;
                }
                break;
            }
        }
    }

    /**
     * Writes a confirmed number picker value back into the zone set for the selected cell. A
     * cancelled dialog changes nothing.
     */
    private void applyEditorValue(NumberPickerDialog dialog, boolean positive) {
        if (!positive) {
            return;
        }

        int cellKind = zoneTable.indexOfPair(selectedSection, selectedRow);
        switch (cellKind) {
            case 3: {
                // Threshold power is a global setting. It is stored in the settings table and then
                // all zone sets are refreshed, because automatic power zones are derived from it.
                AppUtils.thresholdPower = dialog.getIntValue();
                SQLStatement s = new SQLStatement("UPDATE settings SET thresholdPower=?");
                s.bindInt(AppUtils.thresholdPower);
                s.step();
                s.close();
                ZoneSet.refreshAll();
                ZoneSet.refreshZone(zoneSet);
                saveIfPersisted();
                break;
            }
            case 4:
                if (usePercent) {
                    HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                    // A percent is turned into a fraction, capped at 1.0 unless threshold power is
                    // the reference, and multiplied by the reference. With a maximum of 190,
                    // entering 85 gives 161.5, and entering 120 is capped to give 190. With a
                    // threshold of 250, entering 120 gives 300.
                    double value = getReferenceValue() * clampValue(dialog.getDoubleValue() / 100);
                    zone.setValue(value);
                    // After changing one zone, updateZoneBounds pulls the neighbouring zones into
                    // order around the new value and raises the maximum if it is exceeded.
                    updateZoneBounds(value);
                    saveIfPersisted();
                } else {
                    switch (zoneSet.getType()) {
                        case Speed:
                        case CycleSpeed:
                        case RunSpeed:
                        case WalkSpeed: {
                            HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                            // Dividing by the value of one internal unit in display units turns
                            // the typed display speed back into internal units.
                            double value = dialog.getDoubleValue() / AppUtils.convertSpeed(AppUtils.distanceUnit, 1.0);
                            zone.setValue(value);
                            updateZoneBounds(value);
                            saveIfPersisted();
                            break;
                        }
                        default: {
                            HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                            double value = dialog.getDoubleValue();
                            zone.setValue(value);
                            updateZoneBounds(value);
                            saveIfPersisted();
                            break;
                        }
                    }
                }
                break;
            case 6: {
                if (usePercent) {
                    // The zones' current fractions of the old maximum are taken before the maximum
                    // changes, so the zones can be rescaled. For example, zones of 95, 133 and 152
                    // under a maximum of 190 give 0.5, 0.7 and 0.8, and a new maximum of 200 turns
                    // them into 100, 140 and 160.
                    ArrayList percentages = getPercentList();
                    switch (zoneSet.getType()) {
                        case Speed:
                        case CycleSpeed:
                        case RunSpeed:
                        case WalkSpeed:
                            double speed = dialog.getDoubleValue() / AppUtils.convertSpeed(AppUtils.distanceUnit, 1.0);
                            zoneSet.setMaxValue(speed);
                            if (percentages != null) {
                                applyPercentages(percentages);
                            } else {
                                // With no fractions to apply (no zones, or an old maximum of 0),
                                // the zones are only clamped to the new maximum.
                                updateZoneBounds(speed);
                            }
                            saveIfPersisted();
                            break;
                        default:
                            double max = dialog.getDoubleValue();
                            zoneSet.setMaxValue(max);
                            if (percentages != null) {
                                applyPercentages(percentages);
                            } else {
                                updateZoneBounds(max);
                            }
                            saveIfPersisted();
                            break;
                    }
                } else {
                    // In range mode, a new maximum does not rescale the zones. updateZoneBounds
                    // lowers any zone above it to the new maximum.
                    switch (zoneSet.getType()) {
                        case Speed:
                        case CycleSpeed:
                        case RunSpeed:
                        case WalkSpeed:
                            double speed = dialog.getDoubleValue() / AppUtils.convertSpeed(AppUtils.distanceUnit, 1.0);
                            zoneSet.setMaxValue(speed);
                            updateZoneBounds(speed);
                            saveIfPersisted();
                            break;
                        default:
                            double max = dialog.getDoubleValue();
                            zoneSet.setMaxValue(max);
                            updateZoneBounds(max);
                            saveIfPersisted();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills a duration picker for pace sets. The stored value goes through toDisplay and is then
     * expressed in seconds per distance unit. Other set types leave the dialog unchanged.
     */
    private void fillPaceEditor(TimeDurationPickerDialog dialog) {
        int cellKind = zoneTable.indexOfPair(selectedSection, selectedRow);
        switch (cellKind) {
            case 4:
                switch (zoneSet.getType()) {
                    case RunPace:
                    case WalkPace: {
                        HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                        dialog.setSeconds(AppUtils.paceInUnits(AppUtils.distanceUnit, AppUtils.toDisplay(zone.getValue())));
                        break;
                    }
                }
                break;
            case 6:
                switch (zoneSet.getType()) {
                    case RunPace:
                    case WalkPace:
                        dialog.setSeconds(AppUtils.paceInUnits(AppUtils.distanceUnit, AppUtils.toDisplay(zoneSet.getMaxValue())));
                        break;
                }
                break;
        }
    }

    /**
     * Reverses the conversion in fillPaceEditor. The seconds are divided by the pace of one unit,
     * and fromDisplay returns the result to stored form.
     */
    private void applyPaceEditor(TimeDurationPickerDialog dialog, boolean positive) {
        if (!positive) {
            return;
        }

        int cellKind = zoneTable.indexOfPair(selectedSection, selectedRow);
        switch (cellKind) {
            case 4:
                switch (zoneSet.getType()) {
                    case RunPace:
                    case WalkPace: {
                        HeartRateZoneTracker zone = getZoneAt(selectedSection, selectedRow);
                        double value = AppUtils.fromDisplay(dialog.getSeconds() / AppUtils.paceInUnits(AppUtils.distanceUnit, 1.0));
                        zone.setValue(value);
                        updateZoneBounds(value);
                        saveIfPersisted();
                        updateZoneBounds(value);
                        saveIfPersisted();
                        break;
                    }
                }
                break;
            case 6:
                switch (zoneSet.getType()) {
                    case RunPace:
                    case WalkPace: {
                        // For the pace maximum, the zone fractions are captured only in percent
                        // mode, so the zones scale with the maximum there and are only clamped in
                        // range mode.
                        ArrayList percentages = usePercent ? getPercentList() : null;
                        double value = AppUtils.fromDisplay(dialog.getSeconds() / AppUtils.paceInUnits(AppUtils.distanceUnit, 1.0));
                        zoneSet.setMaxValue(value);
                        if (percentages != null) {
                            applyPercentages(percentages);
                        } else {
                            updateZoneBounds(value);
                        }
                        saveIfPersisted();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * The percent tab label depends on whether percentages are taken of threshold power or of the
     * maximum, so it is refreshed from updateLaunchState.
     */
    private void updateTabTitle() {
        TabLayout.Tab tab = rangeTabs.getTabAt(1);
        if (tab != null) {
            tab.setText(AppUtils.localize(usesThresholdPower()
                    ? "ZonesPercentThresholdPower"
                    : "ZonesPercentMax"));
        }
    }

    /**
     * Threshold power is the percentage reference only for power sets and only while a positive
     * threshold is set.
     */
    private boolean usesThresholdPower() {
        return zoneSet.getType() == ZoneSetType.Power && AppUtils.thresholdPower > 0;
    }

    private double getReferenceValue() {
        return usesThresholdPower() ? AppUtils.thresholdPower : zoneSet.getMaxValue();
    }

    /**
     * Fractions above 1.0 are capped when the reference is the maximum, but may exceed it when the
     * reference is threshold power.
     */
    private double clampValue(double value) {
        return usesThresholdPower() ? value : Math.min(value, 1.0);
    }

    /**
     * A maximum of 0 or less falls back to a reference of 1 to avoid dividing by zero. For
     * example, 152 with a maximum of 190 gives "80%".
     */
    private String formatPercentOfMax(double value) {
        double max = zoneSet.getMaxValue();
        double reference = max <= 0.0 ? 1.0 : max;
        return AppUtils.format("%d%%", Math.round(100 * value / reference));
    }

    private String formatPercentOfThreshold(double value) {
        // Without a threshold, 100 is used as the reference. With a threshold of 250, a value of
        // 200 gives "80%".
        double reference = AppUtils.thresholdPower > 0 ? AppUtils.thresholdPower : 100.0;
        return AppUtils.format("%d%%", Math.round(100 * value / reference));
    }

    // Cell kinds: 0 name, 1 age, 2 sex, 3 threshold power, 4 zone value, 5 zone name,
    // 6 maximum value, 7 make preferred, 8 reset.
    private void rebuildRows() {
        // The whole table is recreated, so any section and row numbers saved earlier may point
        // elsewhere once this has run.
        zoneTable = MarkerTable.create();
        
        // The first group is settings: the name row is always present, with age and sex rows for
        // automatic heart rate sets and a threshold power row for automatic power sets.
        zoneTable.addMarker();
        zoneTable.addValue(0, AppUtils.localize("ZonesName"));

        if (zoneSet.getType() == ZoneSetType.HeartRate && zoneSet.isAutomatic()) {
            zoneTable.addValue(1, AppUtils.localize("ZonesAge"));
            zoneTable.addValue(2, AppUtils.localize("Sex"));
        }

        if (zoneSet.getType() == ZoneSetType.Power && zoneSet.isAutomatic()) {
            zoneTable.addValue(3, AppUtils.localize("SettingsThresholdPower"));
        }
        
        zoneTable.addMarker();
        
        // Each zone adds a value row (kind 4) and a name row (kind 5), both carrying the zone
        // index, which getZoneIndex reads back. The maximum row (kind 6) follows without data.
        int count = zoneSet.getZoneCount();
        for (int i = 0; i < count; i++) {
            zoneTable.addValue(4, i);
            zoneTable.addValue(5, i);
        }
        
        zoneTable.addValueNoData(6);

        // The make-preferred row appears only for a set with a nonzero id that is not already
        // selected.
        if (zoneSet.getId() != 0 && !zoneSet.isSelected()) {
            zoneTable.addMarker();
            zoneTable.addValue(7, AppUtils.localize("ZonesMakePreferred"));
        }

        zoneTable.addMarker();
        zoneTable.addValue(8, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    /**
     * Returns each zone's value as a fraction of the maximum, or null when there are no zones or
     * the maximum is not positive. For pace sets both the zones and the maximum pass through
     * toDisplay before dividing, matching applyPercentages.
     */
    private ArrayList getPercentList() {
        ArrayList percentages;
        if (zoneSet.getZoneCount() <= 0 || zoneSet.getMaxValue() <= 0) {
            percentages = null;
        } else {
            double max = zoneSet.getMaxValue();
            boolean pace = zoneSet.isPaceBased();
            if (pace) {
                max = AppUtils.toDisplay(max);
            }
            percentages = new ArrayList();
            for (int i = 0; i < zoneSet.getZoneCount(); i++) {
                double percent = zoneSet.getZone(i).getValue();
                if (pace) {
                    percent = AppUtils.toDisplay(percent);
                }
                percentages.add(percent / max);
            }
        }
        return percentages;
    }

    @Override
    boolean onCellLongClicked(final int section, final int row, TableViewCell cell) {
        int cellKind = zoneTable.indexOfPair(section, row);
        switch (cellKind) {
            case 5: {
                PopupMenuWrapper action = new PopupMenuWrapper(getThisContext(), cell);
                action.addItem(1, AppUtils.localize("Delete"));
                action.addEntry(0, AppUtils.localize("Cancel"));
                action.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper action, int id) {
                        if (id == 1) {
                            // The index is read when the menu item is chosen, from the table as it
                            // stands at that moment.
                            int idx = getZoneIndex(section, row);
                            zoneSet.removeZone(idx);
                            saveIfPersisted();
                            rebuildRows();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    }
                });
                action.show();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell value) {
        int cellKind = zoneTable.indexOfPair(section, row);
        
        if (value == null) {
            switch (cellKind) {
                case 7:
                case 8:
                    value = new TableViewCell(getThisContext());
                    break;
                default:
                    value = new TableViewCell(getThisContext());
                    value.setStyle(TableViewCell.CellStyle.Value1);
                    value.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    value.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
            }
        }
        
        switch (cellKind) {
            case 0:
                value.setText(zoneTable.findText(section, row));
                // An empty name shows a bold placeholder instead of blank text.
                if (zoneSet.getName().getLength() == 0) {
                    value.setDetailText(AppUtils.localize("ZonesUntitled"));
                    value.applyBoldDetailFont();    
                } else {
                    value.setDetailText(zoneSet.getName().getString());    
                }
                break;
            case 1:
                value.setText(zoneTable.findText(section, row));
                value.setDetailText(AppUtils.format("%d", AppUtils.getAge()));
                break;
            case 2:
                value.setText(zoneTable.findText(section, row));
                value.setDetailText(sexChoices.textById(AppUtils.sex.getId()));
                break;
            case 3:
                value.setText(zoneTable.findText(section, row));
                value.setDetailText(AppUtils.formatPower(AppUtils.thresholdPower, true));
                break;
            case 4:
            case 6:
                // Value rows and the maximum row share formatting. v is the zone value for kind 4
                // and the maximum for kind 6.
                double v = getZoneValue(section, row);
                String s = null;
                
                switch (zoneSet.getType()) {
                    case HeartRate:
                        s = AppUtils.formatHeartRate((int) Math.round(v), true);
                        if (usePercent) {
                            // In percent mode the percentage comes first and the absolute value
                            // follows in parentheses, for example "80% (152 bpm)".
                            s = AppUtils.format("%s (%s)", formatPercentOfMax(v), s);
                        }
                        break;
                    case Speed:
                    case CycleSpeed:
                    case RunSpeed:
                    case WalkSpeed:
                        s = AppUtils.formatSpeed(AppUtils.distanceUnit, v, true);
                        if (usePercent) {
                            s = AppUtils.format("%s (%s)", formatPercentOfMax(v), s);
                        }
                        break;
                    case RunPace:
                    case WalkPace:
                        s = AppUtils.formatPace(AppUtils.distanceUnit, AppUtils.toDisplay(v), true);
                        if (usePercent) {
                            s = AppUtils.format("%s (%s)", formatPercentOfMax(v), s);
                        }
                        break;
                    case CycleCadence:
                        s = AppUtils.formatCadence((int) Math.round(v), true);
                        if (usePercent) {
                            s = AppUtils.format("%s (%s)", formatPercentOfMax(v), s);
                        }
                        break;
                    case StepCadence:
                        s = AppUtils.formatStepCadence((int) Math.round(v), true);
                        if (usePercent) {
                            s = AppUtils.format("%s (%s)", formatPercentOfMax(v), s);
                        }
                        break;
                    case Power:
                        s = AppUtils.formatPower((int) Math.round(v), true);
                        if (usePercent) {
                            // Power is the only type that can measure percentages against
                            // threshold power instead of the maximum.
                            String percent = usesThresholdPower() ? formatPercentOfThreshold(v) : formatPercentOfMax(v);
                            s = AppUtils.format("%s (%s)", percent, s);
                        }
                        break;
                }
                value.setDetailText(s);

                // Value rows get a transparent icon, which keeps their text aligned with the
                // coloured icons on the zone name rows.
                value.setImage(zoneSet.createIcon(ZoneColor.Transparent));
                break;
            case 5:
                value.setText(getZoneName(section, row));
                ZoneColor color = getZoneImage(section, row);
                value.setImage(zoneSet.createIcon(color));
                break;
            case 7:
            case 8:
                value.setText(zoneTable.findText(section, row));
                value.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                break;
        }
        
        return value;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell value) {
        selectedSection = section;
        selectedRow = row;
        
        int cellKind = zoneTable.indexOfPair(section, row);
        
        switch (cellKind) {
            case 0: {
                TextInputDialog alert = new TextInputDialog(getThisContext(), InputType.Title);
                alert.setTitle(zoneTable.findText(section, row));
                alert.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isValid(String text) {
                        return true;
                    }

                    @Override
                    boolean isAcceptable(String text) {
                        return true;
                    }

                    @Override
                    void onResult(String text2, boolean positive) {
                        if (!positive) {
                            return;
                        }

                        // The name is written into the set's name buffer. A stored set is saved
                        // immediately, and only this cell is redrawn.
                        zoneSet.getName().setString(text2);
                        saveIfPersisted();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    String getInitialText() {
                        return zoneSet.getName().getString();
                    }
                });

                alert.show();
                break;
            }
            case 1: {
                DateTimePickerDialog datePicker = new DateTimePickerDialog(getThisContext());
                datePicker.setTitle(AppUtils.localize("SettingsBirthday"));
                datePicker.setHideTime(true);
                datePicker.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog dialog) {
                        // The picker starts at the saved birthday or, if there is none, at the
                        // current time.
                        Timestamp date = AppUtils.birthday != null
                                ? AppUtils.birthday
                                : Timestamp.now();
                        dialog.setDate(date);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog dialog, boolean positive) {
                        // The date is applied when confirmed, and also when no birthday exists yet
                        // even if cancelled. In that case the shown date is stored. Age-based
                        // zones are then recomputed.
                        if (AppUtils.birthday == null || positive) {
                            AppUtils.setBirthDate(dialog.getDate());
                            ZoneSet.refreshAll();
                            ZoneSet.refreshZone(zoneSet);
                            saveIfPersisted();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                datePicker.show();
                break;
            }
            case 2: {
                ItemPickerDialog sheet = new ItemPickerDialog(getThisContext());
                sheet.setTitle(AppUtils.localize("Sex"));
                sheet.addItems(sexChoices);
                sheet.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int position) {
                        // The new sex is stored as the user profile and all zone sets are
                        // refreshed. The current set is then saved again so that a stored set
                        // keeps the recomputed zones.
                        saveIfPersisted();
                        AppUtils.setUserProfile(UserProfile.fromId(position));
                        ZoneSet.refreshAll();
                        ZoneSet.refreshZone(zoneSet);
                        saveIfPersisted();

                        RecordingState state = RunModel.getState();
                        // If a recording is running or stopped, the sex change is also sent to the
                        // activity store for that run.
                        boolean isNowOrPast = state == RecordingState.Running || state == RecordingState.Stopped;
                        if (isNowOrPast) {
                            ItemSet change = ItemSet.of(FieldKey.Sex);
                            ActivityStore store = new ActivityStore();
                            store.setUser(AppUtils.sex);
                            store.notifyChange(RunModel.getRunId(), change);
                        }

                        rebuildRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        int id = AppUtils.sex.getId();
                        return id;
                    }
                });

                sheet.show();
                break;
            }
            case 3: {
                // Threshold power accepts whole values of up to four digits.
                NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("SettingsThresholdPower"));
                dialog.setPlacesLeft(4);
                dialog.setPlacesRight(0);
                dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                        applyEditorValue(d, confirmed);
                        if (confirmed) {
                            rebuildRows();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    }

                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        fillEditorValue(dialog);
                    }
                });

                dialog.show();
                break;
            }
            case 4:
            case 6:
                // Zone values are entered as a percentage in percent mode. The maximum row skips
                // this and is always entered in absolute units, but applyEditorValue then rescales
                // the zones.
                if (usePercent && cellKind != 6) {
                    NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                    dialog.setTitle(AppUtils.localize("ZonesPercentSpelled"));
                    dialog.setPlacesLeft(3);
                    dialog.setPlacesRight(0);
                    dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                        @Override
                        void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                            applyEditorValue(d, confirmed);
                            if (confirmed) {
                                rebuildRows();
                                TableView.rebuildIfPresent(getGridView());
                            }
                        }

                        @Override
                        void onPrepare(NumberPickerDialog dialog) {
                            fillEditorValue(dialog);
                        }
                    });

                    dialog.show();
                    break;
                }

                switch (zoneSet.getType()) {
                    case HeartRate: {
                        NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesHeartRate"));
                        dialog.setPlacesLeft(3);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                                applyEditorValue(d, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                fillEditorValue(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                    case Speed:
                    case CycleSpeed:
                    case RunSpeed:
                    case WalkSpeed: {
                        NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesSpeed"));
                        // Speeds allow two decimal places, while the other numeric pickers use
                        // whole numbers.
                        dialog.setPlacesLeft(3);
                        dialog.setPlacesRight(2);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                                applyEditorValue(d, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                fillEditorValue(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                    case RunPace:
                    case WalkPace: {
                        // Pace types use a duration picker and the pace helpers instead of a
                        // number picker.
                        TimeDurationPickerDialog dialog = new TimeDurationPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesPace"));
                        dialog.setListener(new TimeDurationPickerDialog.Listener() {
                            @Override
                            void onConfirm(TimeDurationPickerDialog dialog, boolean confirmed) {
                                applyPaceEditor(dialog, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onCancel(TimeDurationPickerDialog dialog) {
                                fillPaceEditor(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                    case CycleCadence: {
                        NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesCycleCadence"));
                        dialog.setPlacesLeft(3);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                                applyEditorValue(d, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                fillEditorValue(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                    case StepCadence: {
                        NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesStepCadence"));
                        dialog.setPlacesLeft(3);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                                applyEditorValue(d, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                fillEditorValue(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                    case Power: {
                        NumberPickerDialog dialog = new NumberPickerDialog(getThisContext());
                        dialog.setTitle(AppUtils.localize("ZonesPower"));
                        dialog.setPlacesLeft(4);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog d, boolean confirmed) {
                                applyEditorValue(d, confirmed);
                                if (confirmed) {
                                    rebuildRows();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                fillEditorValue(dialog);
                            }
                        });

                        dialog.show();
                        break;
                    }
                }
                break;
            case 5: {
                TextInputDialog alert = new TextInputDialog(getThisContext(), InputType.Title);
                alert.setTitle(getZoneName(section, row));
                alert.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isValid(String text) {
                        return true;
                    }

                    @Override
                    boolean isAcceptable(String text) {
                        return true;
                    }

                    @Override
                    void onResult(String text2, boolean positive) {
                        if (!positive) {
                            return;
                        }
                        
                        // A zone's custom name is stored in its buffer. If it is left empty,
                        // getZoneName falls back to the set's default label.
                        HeartRateZoneTracker zone = getZoneAt(section, row);
                        zone.getBuffer().setString(text2);
                        saveIfPersisted();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    String getInitialText() {
                        return getZoneName(section, row);
                    }
                });

                alert.show();
                break;
            }
            case 7: {
                // Marks this set as the only selected one. Rebuilding the rows then checks again
                // whether the make-preferred row should still be shown.
                zoneSet.selectExclusive();
                rebuildRows();
                TableView.rebuildIfPresent(getGridView());
                
                String text = AppUtils.format(AppUtils.localize("ZonesPreferredFmt"), zoneSet.getName().getString());
                FadingAlertDialog confirmation = new FadingAlertDialog(getThisContext());
                confirmation.setTitle(text);
                confirmation.setPositiveButton(AppUtils.localize("OK"));
                confirmation.show();
                break;
            }
            case 8: {
                PopupMenuWrapper action = new PopupMenuWrapper(getThisContext(), value);
                action.addItem(1, AppUtils.localize("DefaultZones"));
                action.addItem(2, AppUtils.localize("EmptyAdjective"));
                action.addEntry(0, AppUtils.localize("Cancel"));
                action.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper action, int id) {
                        // Only the two reset choices act. Cancel or any other id leaves the set
                        // untouched.
                        if (id != 1 && id != 2) {
                            return;
                        }
                        
                        // The reset empties all zones and sets the maximum to 0. Choice 1 then
                        // refills the defaults for the set's type, and choice 2 leaves the set
                        // empty.
                        while (zoneSet.getZoneCount() > 0) {
                            zoneSet.removeZone(0);
                        }
                        zoneSet.setMaxValue(0);
                        if (id == 1) {
                            switch (zoneSet.getType()) {
                                case HeartRate:
                                    ZoneSet.fillHeartRate(zoneSet);
                                    break;
                                case Speed:
                                    ZoneSet.fillSpeed(zoneSet);
                                    break;
                                case CycleSpeed:
                                    ZoneSet.fillCycleSpeed(zoneSet);
                                    break;
                                case RunSpeed:
                                    ZoneSet.fillRunSpeed(zoneSet);
                                    break;
                                case WalkSpeed:
                                    ZoneSet.fillWalkSpeed(zoneSet);
                                    break;
                                case RunPace:
                                    ZoneSet.fillRunPace(zoneSet);
                                    break;
                                case WalkPace:
                                    ZoneSet.fillWalkPace(zoneSet);
                                    break;
                                case CycleCadence:
                                    ZoneSet.fillCycleCadence(zoneSet);
                                    break;
                                case StepCadence:
                                    ZoneSet.fillStepCadence(zoneSet);
                                    break;
                                case Power:
                                    ZoneSet.fillPower(zoneSet);
                                    break;
                            }
                        }

                        saveIfPersisted();
                        rebuildRows();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });

                action.show();
                break;
            }
        }
    }

    /**
     * Returns the zone value for kind 4, the maximum for kind 6, and 0 for any other cell.
     */
    private double getZoneValue(int section, int row) {
        int cellKind = zoneTable.indexOfPair(section, row);
        switch (cellKind) {
            case 4:
                HeartRateZoneTracker zone = getZoneAt(section, row);
                return zone.getValue();
            case 6:
                return zoneSet.getMaxValue();
            default:
                return 0;
        }
    }

    /**
     * Returns the first zone value above 0, or the maximum if no zone has one.
     */
    private double getFirstZoneValue() {
        for (int i = 0; i < zoneSet.getZoneCount(); i++) {
            HeartRateZoneTracker zone = zoneSet.getZone(i);
            if (zone.getValue() > 0) {
                return zone.getValue();
            }
        }
        return zoneSet.getMaxValue();
    }

    /**
     * Sets each zone to its fraction times the current maximum. The list must hold one fraction
     * per zone, in zone order, as made by getPercentList. For pace sets the product passes through
     * fromDisplay.
     */
    private void applyPercentages(ArrayList list) {
        double max = zoneSet.getMaxValue();
        boolean pace = zoneSet.isPaceBased();
        if (pace) {
            max = AppUtils.toDisplay(max);
        }
        for (int i = 0; i < zoneSet.getZoneCount(); i++) {
            HeartRateZoneTracker zone = zoneSet.getZone(i);
            double percent = (double) list.get(i);
            double value = max * percent;
            if (pace) {
                value = AppUtils.fromDisplay(value);
            }
            zone.setValue(value);
        }
    }

    /**
     * Keeps the zones in order around a newly set value. Zones before the edited zone that lie
     * above the value are lowered to it, and zones after it that lie below the value are raised.
     * For example, zones of 100, 120, 140 and 160 with the second edited to 150 become 100, 150,
     * 150 and 160.
     */
    private void updateZoneBounds(double value) {
        boolean pace = zoneSet.isPaceBased();
        boolean changed = false;
        // For pace sets, a first zone of 0 is first given the lowest positive zone value, or the
        // maximum, so it does not stay at 0.
        if (pace && zoneSet.getZoneCount() > 0) {
            HeartRateZoneTracker zone = zoneSet.getZone(0);
            if (zone.getValue() == 0) {
                zone.setValue(getFirstZoneValue());
            }
        }

        HeartRateZoneTracker zone;
        int cellKind = zoneTable.indexOfPair(selectedSection, selectedRow);
        // When the edited cell is not a zone value, for example the maximum, zone stays null and
        // changed never becomes true. Every zone above the value is then lowered, so a maximum of
        // 130 turns 100, 120, 140 and 160 into 100, 120, 130 and 130.
        if (cellKind == 4) {
            zone = getZoneAt(selectedSection, selectedRow);
        } else {
            zone = null;
        }

        for (int i = 0; i < zoneSet.getZoneCount(); i++) {
            HeartRateZoneTracker otherZone = zoneSet.getZone(i);

            if ((!changed && otherZone.getValue() > value) ||
                    (changed && otherZone.getValue() < value)) {
                otherZone.setValue(value);
            }

            // Comparing identity marks the edited zone. Only the zones after it use the raise
            // rule.
            if (otherZone == zone) {
                changed = true;
            }
        }
        
        // The maximum never drops here. It is only raised when the value exceeds it.
        if (zoneSet.getMaxValue() < value) {
            zoneSet.setMaxValue(value);
        }
    }

    private String getZoneName(int section, int row) {
        HeartRateZoneTracker zone = getZoneAt(section, row);
        String name = zone.getBuffer().getString();
        if (name == null || name.isEmpty()) {
            int idx = getZoneIndex(section, row);
            name = zoneSet.zoneLabel(idx);
        }
        return name;
    }

    private ZoneColor getZoneImage(int section, int row) {
        int idx = getZoneIndex(section, row);
        ZoneColor color = zoneSet.getZoneColor(idx);
        return color;
    }

    private HeartRateZoneTracker getZoneAt(int section, int row) {
        int idx = getZoneIndex(section, row);
        HeartRateZoneTracker zone = zoneSet.getZone(idx);
        return zone;
    }

    /**
     * Zone rows store their zone index as row data. A row without data maps to index 0.
     */
    private int getZoneIndex(int section, int row) {
        Object value = zoneTable.getValueByPair(section, row);
        int id = value != null ? (int) value : 0;
        return id;
    }

    /**
     * New sets are kept in memory until Done. Only stored sets are written after each edit.
     */
    private void saveIfPersisted() {
        if (ZoneSet.isPersistedId(zoneSet.getId())) {
            zoneSet.save();
        }
    }

    @Override
    int getCellKind(int section, int row) {
        return zoneTable.indexOfPair(section, row);
    }

    @Override
    int getRowCount() {
        return zoneTable.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return zoneTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return zoneTable.size();
    }

    @Override
    void updateLaunchState() {
        // The rows and the percent tab label are recomputed and the grid redrawn, picking up
        // changes to settings such as threshold power. updateTabTitle needs rangeTabs, so it
        // depends on createContentView having run.
        super.updateLaunchState();

        rebuildRows();
        updateTabTitle();
        TableView.rebuildIfPresent(getGridView());
    }
}
