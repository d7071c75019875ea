/*
 * Shows a run's statistics split by one zone set, with a title row above a swappable table
 * controller, and exports the same breakdown as CSV. The active zone set comes from the shared
 * AppUtils.zoneSetId when that names a persisted set; otherwise it is the selected set of the
 * default zone type from the fragment arguments. Picking another set from the options menu comes
 * back through onActivityResult and swaps the table, and the controller is started and stopped
 * with the fragment's resume and pause.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ZoneSetsFragment extends RunAnalysisFragment {
    /**
     * The title row's height equals a standard table cell's minimum row height.
     */
    private static final int layoutHeight = TableViewCell.minimumRowHeight;
    /**
     * Zone set type ID from the fragment arguments, used only when no saved zone set can be
     * loaded.
     */
    private int defaultZone;
    /**
     * Passed to each new ZoneListAdapter.
     */
    private boolean friendsOnly;
    private ThemedTextView titleView;
    private LinearLayout container;
    /**
     * Table controller for the shown zone set; it is null until a set is shown and is replaced
     * whole on each switch.
     */
    private TableController currentView;

    /**
     * Tears down the old controller in the order exit, view removal, stop, so the container holds
     * at most one controller view. The new controller is started only after its view is in the
     * container. Needs onCreateView to have run, because titleView and container are used
     * directly.
     */
    private void showZoneSet(ZoneSet zoneSet) {
        if (currentView != null) {
            currentView.onExit();
            container.removeView(this.currentView.getView());
            currentView.onStop();
            currentView = null;
        }

        titleView.setText(zoneSet.getName().getString());
        currentView = new ZoneListAdapter(this.requireContext(), zoneSet, getRunId(), friendsOnly);

        View controllerView = currentView.getView();
        // Fills the container below the title row.
        controllerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TableView.rebuildIfPresent(currentView.getTable());
        container.addView(controllerView);
        currentView.onStart();
        Activity activity = this.getActivity();
        if (activity != null) {
            // Asks the activity to rebuild the options menu after the switch.
            activity.invalidateOptionsMenu();
        }

        // Saves the choice both in memory and in the database, so getActiveZoneSet returns it from
        // then on.
        saveActiveZoneSet(zoneSet.getId());
    }

    /**
     * Sets the shared in-memory ID first, then writes it to the meter row whose key is 1.
     */
    private static void saveActiveZoneSet(int zoneSetId) {
        AppUtils.zoneSetId = zoneSetId;
        SQLStatement statement = new SQLStatement("UPDATE meter SET runSIZVCZoneSetID=? WHERE key=1");
        statement.bindInt(zoneSetId);
        statement.stepWithRetry(false);
        statement.close();
    }

    /**
     * A saved ID wins if it is persisted and still loads a set; otherwise the selected set of the
     * default zone type is used. The result can still be null, which callers check.
     */
    private ZoneSet getActiveZoneSet() {
        int activeId = AppUtils.zoneSetId;
        ZoneSet zoneSet = null;
        if (ZoneSet.isPersistedId(activeId)) {
            zoneSet = ZoneSet.byId(activeId);
        }

        return zoneSet != null ? zoneSet : ZoneSet.findSelected(ZoneSetType.fromId(this.defaultZone));
    }

    @Override
    void markResumed() {
        super.markResumed();
        // Restarts the controller that markPaused stopped.
        if (currentView != null) {
            currentView.onStart();
        }
    }

    @Override
    void markPaused() {
        super.markPaused();
        if (currentView != null) {
            currentView.onStop();
        }
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        // Runs on every update of the created state and builds a fresh controller each time, even
        // if one already exists.
        ZoneSet activeZoneSet = getActiveZoneSet();
        if (activeZoneSet != null) {
            showZoneSet(activeZoneSet);
        }
        // The table is also rebuilt when no active set was found, so a controller left from before
        // is refreshed.
        if (currentView != null) {
            TableView.rebuildIfPresent(currentView.getTable());
        }
    }

    @Override
    void onPreDestroy() {
        super.onPreDestroy();
        if (currentView != null) {
            // Exits the controller but leaves its view in the container.
            currentView.onExit();
        }
    }

    @Override
    CsvWriter loadRunData(boolean compress, boolean external) {
        ZoneSet set = this.getActiveZoneSet();
        if (set == null) {
            return null;
        }

        // Paired with afterStartup at the end. The null return happens before this call, so the
        // pair stays balanced on every path that returns normally.
        MeterApplication.beforeStartup();
        String zoneFile = ActivityStore.exportFilePath(this.getRunId(), "csv", ActivityTab.Zones);
        CsvWriter writer = new CsvWriter(zoneFile, external);
        writer.setCompress(compress);
        // When the file cannot be opened, no rows are written, but the writer is still returned.
        if (writer.getFile() != null) {
            UserActivity activity = this.getStrings();
            ActivityTypeInfo strings = activity.getTranslations();
            String timeUnit = strings.localizedString("%sTime");
            String communicationUnit = AppUtils.distanceUnitName(activity.getUnits());
            String altitudeUnit = AppUtils.altitudeUnitName(activity.getUnits());
            String speedUnit = AppUtils.speedUnitName(activity.getUnits());
            // Fifteen fixed columns come first: name, range, time and its seconds, stopped time
            // and its seconds, distance, average speed, average pace and its seconds, fastest
            // speed, fastest pace and its seconds, ascent and descent.
            writer.writeText("CSVHeaderName");
            writer.writeText("CSVHeaderRange");
            writer.writeField(timeUnit);
            writer.writeFormatted("CSVHeaderSecsFmt", timeUnit);
            writer.writeText("CSVHeaderStoppedTime");
            writer.writeText("CSVHeaderStoppedTimeSecs");
            writer.writeFormatted("CSVHeaderDistanceFmt", communicationUnit);
            writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedUnit);
            writer.writeText("CSVHeaderAveragePace");
            writer.writeText("CSVHeaderAveragePaceSecs");
            writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedUnit);
            writer.writeText("CSVHeaderFastestPace");
            writer.writeText("CSVHeaderFastestPaceSecs");
            writer.writeFormatted("CSVHeaderAscentFmt", altitudeUnit);
            writer.writeFormatted("CSVHeaderDescentFmt", altitudeUnit);
            if (this.getTableBlack()) {
                // The header text for energy depends on AppUtils.useCalories, but the data cell
                // uses formatEnergy either way.
                writer.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            }

            if (this.getHasTimeData()) {
                writer.writeText("CSVHeaderSteps");
                writer.writeText("CSVHeaderMaximumStepCadence");
                writer.writeText("CSVHeaderAverageStepCadence");
            }

            if (this.getHasDistance()) {
                writer.writeText("CSVHeaderMaximumHeartRate");
                writer.writeText("CSVHeaderAverageHeartRate");
            }

            if (this.getShowLaps()) {
                writer.writeText("CSVHeaderMaximumCycleCadence");
                writer.writeText("CSVHeaderAverageCycleCadence");
            }

            if (this.getShowGraph()) {
                writer.writeText("CSVHeaderMaximumPower");
                writer.writeText("CSVHeaderAveragePower");
                writer.writeText("CSVHeaderAdjustedPower");
                writer.writeText("CSVHeaderAveragePowerBalance");
                writer.writeText("CSVHeaderPowerOutput");
                writer.writeText("CSVHeaderPowerVariability");
                writer.writeText("CSVHeaderPowerIntensity");
                writer.writeText("CSVHeaderPowerScore");
            }

            if (this.getHasSplits()) {
                writer.writeText("CSVHeaderMinimumTemperature");
                writer.writeText("CSVHeaderAverageTemperature");
                writer.writeText("CSVHeaderMaximumTemperature");
            }

            writer.endRow();
            // The results are read once to get the count, but each row calls builder.getResults()
            // again, so the list must not change while rows are written.
            SeriesBuilder builder = SeriesBuilder.create(set, getRunId());
            ArrayList sessions = builder.getResults();
            if (sessions != null) {
                int count = sessions.size();

                for (int index = 0; index < count; index++) {
                    SessionData session = ((SessionData) builder.getResults().get(index));
                    // Paces beyond 99:59:59 are written as zero.
                    double totalAscent = AppUtils.speedToPace(activity.getUnits(), session.getAveragePaceSpeed());
                    // For example, a pace of 400000 seconds is over 359999 and becomes 0, while
                    // 359999 itself is kept.
                    if (totalAscent > 359999.0) {
                        totalAscent = 0.0;
                    }

                    // The fastest pace goes through the same conversion and cap, using
                    // getFastestPaceSpeed.
                    double totalDescent = AppUtils.speedToPace(activity.getUnits(), session.getFastestPaceSpeed());
                    if (totalDescent > 359999.0) {
                        totalDescent = 0.0;
                    }

                    String zoneName = session.getZoneName();
                    // A missing zone name becomes an empty first field, so the later columns stay
                    // in place.
                    if (zoneName == null || zoneName.isEmpty()) {
                        zoneName = "";
                    }

                    writer.writeField(zoneName);
                    writer.writeField(session.getRangeText());
                    writer.writeField(AppUtils.formatDuration(session.getDuration()));
                    writer.writeField(AppUtils.formatSeconds(session.getDuration()));
                    writer.writeField(AppUtils.formatDuration(session.getStoppedTime()));
                    writer.writeField(AppUtils.formatSeconds(session.getStoppedTime()));
                    writer.writeField(AppUtils.formatDistance(activity.getUnits(), session.getDistance(), false, false, false));
                    writer.writeField(AppUtils.formatSpeed(activity.getUnits(), session.getAveragePaceSpeed(), false));
                    // The average pace is written twice, as a formatted duration and as seconds,
                    // to match the two pace headers.
                    writer.writeField(AppUtils.formatDuration(totalAscent));
                    writer.writeField(AppUtils.formatPaceSeconds(totalAscent));
                    // The fastest speed column reads getFastestSpeed, a different getter from the
                    // getFastestPaceSpeed used for the pace columns.
                    writer.writeField(AppUtils.formatSpeed(activity.getUnits(), session.getFastestSpeed(), false));
                    writer.writeField(AppUtils.formatDuration(totalDescent));
                    writer.writeField(AppUtils.formatPaceSeconds(totalDescent));
                    writer.writeField(AppUtils.formatAltitude(activity.getUnits(), session.getAscent(), false, false));
                    writer.writeField(AppUtils.formatAltitude(activity.getUnits(), session.getDescent(), false, false));
                    if (this.getTableBlack()) {
                        writer.writeField(AppUtils.formatEnergy(session.getEnergy(), false));
                    }

                    String steps;
                    if (this.getHasTimeData()) {
                        // Each optional metric writes "0" instead of an invalid value, so every
                        // row has as many columns as the header.
                        steps = AppUtils.isValidStepCount(session.getSteps()) ? AppUtils.formatStepCount(session.getSteps(), false) : "0";
                        writer.writeField(steps);
                        steps = AppUtils.isValidStepCadence(session.getMaxStepCadence()) ? AppUtils.formatStepCadence(session.getMaxStepCadence(), false) : "0";
                        writer.writeField(steps);
                        steps = AppUtils.isValidStepCadence(session.getAverageStepCadence()) ? AppUtils.formatStepCadence(session.getAverageStepCadence(), false) : "0";
                        writer.writeField(steps);
                    }

                    if (this.getHasDistance()) {
                        steps = AppUtils.isValidHeartRate(session.getMaxHeartRate()) ? AppUtils.formatHeartRate(session.getMaxHeartRate(), false) : "0";
                        writer.writeField(steps);
                        steps = AppUtils.isValidHeartRate(session.getAverageHeartRate()) ? AppUtils.formatHeartRate(session.getAverageHeartRate(), false) : "0";
                        writer.writeField(steps);
                    }

                    if (this.getShowLaps()) {
                        steps = AppUtils.isValidCycleCadence(session.getMaxCycleCadence()) ? AppUtils.formatCycleCadence(session.getMaxCycleCadence(), false) : "0";
                        writer.writeField(steps);
                        steps = AppUtils.isValidCycleCadence(session.getAverageCycleCadence()) ? AppUtils.formatCycleCadence(session.getAverageCycleCadence(), false) : "0";
                        writer.writeField(steps);
                    }

                    if (this.getShowGraph()) {
                        writer.writeField(AppUtils.formatPower(session.getCadenceZone(), false));
                        writer.writeField(AppUtils.formatPower(session.getAveragePower(), false));
                        writer.writeField(AppUtils.formatPower(session.getAdjustedPower(), false));
                        writer.writeField(AppUtils.formatPowerBalance(session.getAveragePowerBalance(), false));
                        writer.writeField(AppUtils.formatPowerOutput(session.getPowerOutput(), false));
                        writer.writeField(AppUtils.formatPowerVariability(session.getPowerVariability()));
                        writer.writeField(AppUtils.formatPowerIntensity(session.getPowerIntensity()));
                        writer.writeField(AppUtils.formatPowerScore(session.getPowerScore()));
                    }

                    if (this.getHasSplits()) {
                        writer.writeField(AppUtils.formatTemperature(session.getMinTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(session.getAverageTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(session.getMaxTemperature(), 1, false));
                    }

                    writer.endRow();
                }

                writer.close();
            }
        }

        // Runs even when the file could not be opened.
        MeterApplication.afterStartup();
        return writer;
    }

    @Override
    String getExportTitle(FileType type) {
        return ActivityStore.exportTitle(this.getRunId(), type);
    }

    @Override
    String getRunName() {
        return ActivityStore.exportName(this.getRunId(), ActivityTab.Zones);
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent intent) {
        super.onActivityResult(code, resultCode, intent);
        // A cancelled selection leaves the shown zone set unchanged.
        if (resultCode == Activity.RESULT_OK) {
            SelectZonesActivity.ZoneSetBundle itemBundle = new SelectZonesActivity.ZoneSetBundle(intent);
            int zoneSetId = itemBundle.getSelectedZoneSetId();
            // An ID that no longer loads a zone set is ignored, and the current view stays as it
            // is.
            ZoneSet zoneSet = ZoneSet.byId(zoneSetId);
            if (zoneSet != null) {
                this.showZoneSet(zoneSet);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Both settings are read from the fragment arguments once; getActiveZoneSet and
        // showZoneSet use them later.
        RunPrefs prefs = new RunPrefs(getArguments());
        defaultZone = prefs.getDefaultZone();
        friendsOnly = prefs.isFriendsOnly();
        // Without this call, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    String getPlainText() {
        // The link uses the https scheme, the csv extension and the Zones tab for this run.
        return ActivityStore.exportUrl(this.getRunId(), "https", "csv", ActivityTab.Zones);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.addExportMenu(menu);
        // This item opens the zone set selector modally with the current ID preselected, and its
        // result comes back through onActivityResult with request code 0.
        MenuItem item = menu.add(AppUtils.localizedString("TabZoneSets"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                SelectZonesActivity.ZoneSetArgs args = new SelectZonesActivity.ZoneSetArgs();
                args.setSelectedZoneSetId(AppUtils.zoneSetId);
                args.setModal(true);
                args.startFragmentForResult(ZoneSetsFragment.this, 0);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Only the title row is added here; showZoneSet adds the table controller's view below it.
        this.container = new LinearLayout(this.requireContext());
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.titleView = new ThemedTextView(this.requireContext());
        this.titleView.setGravity(Gravity.CENTER);
        this.titleView.setBackgroundColor(TableView.cellBackgroundColor);
        this.titleView.setStyle(TableViewCell.titleFont(TableViewCell.CellStyle.Default));
        // A width of -1 is MATCH_PARENT, so the title spans the full width at a fixed height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, layoutHeight);
        this.titleView.setLayoutParams(layoutParams);
        this.container.addView(this.titleView);
        return this.container;
    }
}
