/*
 * Lets the user edit one stat slot of a stopwatch stats pane: which metric it shows and which text
 * color it uses. The launching intent carries page, pane and stat indexes, and onBeforeCreate
 * turns them into the shared StatsPane and StatField objects. updateLaunchState builds the two-row
 * table model and onContentReady builds the metric list; getCell and onCellSelected depend on both
 * having run. Each pick in either picker dialog edits the StatField in place, between
 * StopwatchPageList will-change and did-change notifications, then re-sets the page list and
 * redraws only the tapped row.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

public final class StopwatchSettingsPaneStatsStatActivity extends BaseChartScreen {
    // ---- routing inputs (page/pane/stat indexes) ----
    static final class StatDetailLauncher extends MeterActivity.ActivityIntent {
        StatDetailLauncher() { super(StopwatchSettingsPaneStatsStatActivity.class); }
        StatDetailLauncher(Intent sourceIntent) { super(sourceIntent); }

        /**
         * Every key goes through prefixKey, so reads and writes must use this class; an extra that
         * was never set reads back as -1.
         */
        int getPageIndex()    { return getIntent().getIntExtra(prefixKey("pageIndex"), -1); }
        int getPaneIndex()    { return getIntent().getIntExtra(prefixKey("paneIndex"), -1); }
        int getStatIndex()    { return getIntent().getIntExtra(prefixKey("statIndex"), -1); }

        /**
         * A caller must set all three indexes before launching, because onBeforeCreate uses them
         * directly as list positions.
         */
        void setPageIndex(int idx)  { getIntent().putExtra(prefixKey("pageIndex"), idx); }
        void setPaneIndex(int idx)  { getIntent().putExtra(prefixKey("paneIndex"), idx); }
        void setStatIndex(int idx)  { getIntent().putExtra(prefixKey("statIndex"), idx); }
    }

    // ---- constants ----
    private static final int STATISTIC_SECTION = 0;
    /**
     * Keys under which the two rows are stored in statsAdapter; getCell and onCellSelected compare
     * indexOfPair results against them to tell the rows apart.
     */
    private static final int COLOR_ROW = 1;

    // ---- fields ----
    private StatsPane pane;
    /**
     * Holds the color values in picker row order, so picker row i maps to the i-th value added in
     * buildColorOptions.
     */
    private OptionList colorChoices;
    /**
     * Metric kinds offered by the statistic picker; built once in onContentReady and passed to the
     * dialog as is.
     */
    private ArrayList statOptions;
    /**
     * The stat slot being edited, taken from the shared pane rather than copied, so setKind and
     * setColorType change the live page configuration.
     */
    private StatField statConfig;
    /**
     * Table model for this screen; getRowCount, getRowHeight and getColumnCount all read it, so it
     * must exist before the table view queries them.
     */
    private MarkerTable statsAdapter;

    // ---- helpers ----
    private void buildStatOptions() {
        // MetricField.listOf receives the full fixed set of metric kinds; the result must be a
        // mutable list because the feature check below appends to it.
        statOptions = MetricField.listOf(MetricField.None, MetricField.RunTime, MetricField.StoppedTime, MetricField.Distance,
                MetricField.Calories, MetricField.Elevation, MetricField.Ascent, MetricField.Descent,
                MetricField.SpeedPace, MetricField.Speed, MetricField.Pace, MetricField.TrailingSplitAverageSpeedPace,
                MetricField.TrailingSplitAverageSpeed,
                MetricField.TrailingSplitAveragePace, MetricField.AverageSpeedPace, MetricField.AverageSpeed,
                MetricField.AveragePace, MetricField.FastestSpeedPace,
                MetricField.FastestSpeed, MetricField.FastestPace, MetricField.RemainingDistance, MetricField.RemainingTime,
                MetricField.BadGPSTime, MetricField.Grade,
                MetricField.FromBestTime, MetricField.FromBestDistance, MetricField.FromMedianTime,
                MetricField.FromMedianDistance, MetricField.FromWorstTime,
                MetricField.FromWorstDistance, MetricField.FromAnyBMWTime, MetricField.FromAnyBMWDistance,
                MetricField.FromCompetitorsTime,
                MetricField.FromCompetitorsDistance, MetricField.OdometerAll, MetricField.OdometerThisYear,
                MetricField.OdometerThisMonth,
                MetricField.OdometerThisWeek, MetricField.OdometerToday, MetricField.ActivityOdometerAll,
                MetricField.ActivityOdometerThisYear,
                MetricField.ActivityOdometerThisMonth, MetricField.ActivityOdometerThisWeek,
                MetricField.ActivityOdometerToday,
                MetricField.RouteOdometerAll, MetricField.RouteOdometerThisYear, MetricField.RouteOdometerThisMonth,
                MetricField.RouteOdometerThisWeek,
                MetricField.RouteOdometerToday, MetricField.OdometerLastYear, MetricField.OdometerLastMonth,
                MetricField.OdometerLastWeek,
                MetricField.OdometerYesterday, MetricField.ActivityOdometerLastYear, MetricField.ActivityOdometerLastMonth,
                MetricField.ActivityOdometerLastWeek, MetricField.ActivityOdometerYesterday,
                MetricField.RouteOdometerLastYear,
                MetricField.RouteOdometerLastMonth, MetricField.RouteOdometerLastWeek, MetricField.RouteOdometerYesterday,
                MetricField.ClockTime,
                MetricField.Direction, MetricField.TotalTime, MetricField.ArrivalTime, MetricField.HeartRate,
                MetricField.AverageHeartRate, MetricField.MaximumHeartRate,
                MetricField.CycleCadence, MetricField.AverageCycleCadence, MetricField.MaximumCycleCadence,
                MetricField.WheelRPM, MetricField.CurrentSplitRunTime,
                MetricField.CurrentSplitStoppedTime, MetricField.CurrentSplitDistance,
                MetricField.CurrentSplitAverageSpeed,
                MetricField.CurrentSplitAveragePace, MetricField.CurrentSplitAverageSpeedPace,
                MetricField.CurrentSplitFastestSpeed,
                MetricField.CurrentSplitFastestPace, MetricField.CurrentSplitFastestSpeedPace,
                MetricField.CurrentSplitAscent,
                MetricField.CurrentSplitDescent, MetricField.CurrentSplitCalories,
                MetricField.CurrentSplitAverageHeartRate,
                MetricField.CurrentSplitMaximumHeartRate, MetricField.CurrentSplitAverageCycleCadence,
                MetricField.CurrentSplitMaximumCycleCadence,
                MetricField.CurrentIntervalRunTime, MetricField.CurrentIntervalStoppedTime,
                MetricField.CurrentIntervalDistance,
                MetricField.CurrentIntervalAverageSpeed, MetricField.CurrentIntervalAveragePace,
                MetricField.CurrentIntervalAverageSpeedPace,
                MetricField.CurrentIntervalFastestSpeed, MetricField.CurrentIntervalFastestPace,
                MetricField.CurrentIntervalFastestSpeedPace,
                MetricField.CurrentIntervalAscent, MetricField.CurrentIntervalDescent,
                MetricField.CurrentIntervalCalories,
                MetricField.CurrentIntervalAverageHeartRate, MetricField.CurrentIntervalMaximumHeartRate,
                MetricField.CurrentIntervalAverageCycleCadence, MetricField.CurrentIntervalMaximumCycleCadence,
                MetricField.CurrentIntervalName,
                MetricField.CurrentIntervalNumber, MetricField.CurrentIntervalRepetition,
                MetricField.CurrentSplitRemainingDistance,
                MetricField.CurrentSplitRemainingTime, MetricField.CurrentIntervalRemainingDistance,
                MetricField.CurrentIntervalRemainingTime,
                MetricField.PreviousSplitRunTime, MetricField.PreviousSplitStoppedTime, MetricField.PreviousSplitDistance,
                MetricField.PreviousSplitAverageSpeed, MetricField.PreviousSplitAveragePace,
                MetricField.PreviousSplitAverageSpeedPace,
                MetricField.PreviousSplitFastestSpeed, MetricField.PreviousSplitFastestPace,
                MetricField.PreviousSplitFastestSpeedPace,
                MetricField.PreviousSplitAscent, MetricField.PreviousSplitDescent, MetricField.PreviousSplitCalories,
                MetricField.PreviousSplitAverageHeartRate, MetricField.PreviousSplitMaximumHeartRate,
                MetricField.PreviousSplitAverageCycleCadence,
                MetricField.PreviousSplitMaximumCycleCadence, MetricField.PreviousIntervalRunTime,
                MetricField.PreviousIntervalStoppedTime,
                MetricField.PreviousIntervalDistance, MetricField.PreviousIntervalAverageSpeed,
                MetricField.PreviousIntervalAveragePace,
                MetricField.PreviousIntervalAverageSpeedPace, MetricField.PreviousIntervalFastestSpeed,
                MetricField.PreviousIntervalFastestPace,
                MetricField.PreviousIntervalFastestSpeedPace, MetricField.PreviousIntervalAscent,
                MetricField.PreviousIntervalDescent,
                MetricField.PreviousIntervalCalories, MetricField.PreviousIntervalAverageHeartRate,
                MetricField.PreviousIntervalMaximumHeartRate,
                MetricField.PreviousIntervalAverageCycleCadence, MetricField.PreviousIntervalMaximumCycleCadence,
                MetricField.PreviousIntervalName,
                MetricField.PreviousIntervalNumber, MetricField.TrailingSplitRunTime, MetricField.TrailingSplitStoppedTime,
                MetricField.TrailingSplitDistance, MetricField.TrailingSplitFastestSpeed,
                MetricField.TrailingSplitFastestPace,
                MetricField.TrailingSplitFastestSpeedPace, MetricField.TrailingSplitAscent,
                MetricField.TrailingSplitDescent,
                MetricField.TrailingSplitCalories, MetricField.TrailingSplitAverageHeartRate,
                MetricField.TrailingSplitMaximumHeartRate,
                MetricField.TrailingSplitAverageCycleCadence, MetricField.TrailingSplitMaximumCycleCadence,
                MetricField.Bike, MetricField.Shoes, MetricField.Power,
                MetricField.AveragePower, MetricField.MaximumPower, MetricField.CurrentSplitAveragePower,
                MetricField.CurrentSplitMaximumPower,
                MetricField.PreviousSplitAveragePower, MetricField.PreviousSplitMaximumPower,
                MetricField.TrailingSplitAveragePower,
                MetricField.TrailingSplitMaximumPower, MetricField.CurrentIntervalAveragePower,
                MetricField.CurrentIntervalMaximumPower,
                MetricField.PreviousIntervalAveragePower, MetricField.PreviousIntervalMaximumPower,
                MetricField.AdjustedPower, MetricField.PowerVariability,
                MetricField.PowerIntensity, MetricField.PowerScore, MetricField.PeakPower20Sec, MetricField.PeakPower1Min,
                MetricField.PeakPower5Min,
                MetricField.PeakPower10Min, MetricField.PeakPower20Min, MetricField.PeakPower1Hr,
                MetricField.AveragePower3Sec, MetricField.AveragePower20Sec,
                MetricField.AveragePower1Min, MetricField.AveragePower5Min, MetricField.AveragePower10Min,
                MetricField.AveragePower20Min,
                MetricField.AveragePower1Hr, MetricField.CurrentSplitAdjustedPower,
                MetricField.CurrentSplitPowerVariability,
                MetricField.CurrentSplitPowerIntensity, MetricField.CurrentSplitPowerScore,
                MetricField.PreviousSplitAdjustedPower,
                MetricField.PreviousSplitPowerVariability, MetricField.PreviousSplitPowerIntensity,
                MetricField.PreviousSplitPowerScore,
                MetricField.TrailingSplitAdjustedPower, MetricField.TrailingSplitPowerVariability,
                MetricField.TrailingSplitPowerIntensity,
                MetricField.TrailingSplitPowerScore, MetricField.CurrentIntervalAdjustedPower,
                MetricField.CurrentIntervalPowerVariability,
                MetricField.CurrentIntervalPowerIntensity, MetricField.CurrentIntervalPowerScore,
                MetricField.PreviousIntervalAdjustedPower,
                MetricField.PreviousIntervalPowerVariability, MetricField.PreviousIntervalPowerIntensity,
                MetricField.PreviousIntervalPowerScore,
                MetricField.Temperature, MetricField.Humidity, MetricField.Steps, MetricField.StepCadence,
                MetricField.AverageStepCadence, MetricField.MaximumStepCadence,
                MetricField.CurrentSplitSteps, MetricField.CurrentSplitAverageStepCadence,
                MetricField.CurrentSplitMaximumStepCadence,
                MetricField.PreviousSplitSteps, MetricField.PreviousSplitAverageStepCadence,
                MetricField.PreviousSplitMaximumStepCadence,
                MetricField.TrailingSplitSteps, MetricField.TrailingSplitAverageStepCadence,
                MetricField.TrailingSplitMaximumStepCadence,
                MetricField.CurrentIntervalSteps, MetricField.CurrentIntervalAverageStepCadence,
                MetricField.CurrentIntervalMaximumStepCadence,
                MetricField.PreviousIntervalSteps, MetricField.PreviousIntervalAverageStepCadence,
                MetricField.PreviousIntervalMaximumStepCadence,
                MetricField.PowerBalance, MetricField.AveragePowerBalance, MetricField.CurrentSplitAveragePowerBalance,
                MetricField.PreviousSplitAveragePowerBalance, MetricField.TrailingSplitAveragePowerBalance,
                MetricField.CurrentIntervalAveragePowerBalance, MetricField.PreviousIntervalAveragePowerBalance,
                MetricField.PowerOutput,
                MetricField.CurrentSplitPowerOutput, MetricField.PreviousSplitPowerOutput,
                MetricField.TrailingSplitPowerOutput,
                MetricField.CurrentIntervalPowerOutput, MetricField.PreviousIntervalPowerOutput,
                MetricField.BatteryLevel);

        // Five extra kinds are added only when AppUtils.isFeatureEnabled returns true for 1 or for
        // 2; otherwise the picker never offers them.
        if (AppUtils.isFeatureEnabled(1) ||
                AppUtils.isFeatureEnabled(2)) {
            statOptions.add(MetricField.ClimbSpeed);
            statOptions.add(MetricField.ClimbSpeedQuantum);
            statOptions.add(MetricField.BatteryUsage);
            statOptions.add(MetricField.WheelRevs);
            statOptions.add(MetricField.CrankRevs);
        }
        // statOptions is replaced by the copy from AppUtils.sortedCopy, so the picker shows that
        // copy's order, not the order written above.
        statOptions = AppUtils.sortedCopy(statOptions);
    }

    private void buildColorOptions() {
        // A fresh table each call keeps repeated updateLaunchState calls from stacking duplicate
        // rows.
        statsAdapter = MarkerTable.create();
        statsAdapter.addValue(STATISTIC_SECTION, AppUtils.getString("SettingsStatistic"));
        statsAdapter.addValue(COLOR_ROW, AppUtils.getString("SettingsTextColor"));

        // Add order fixes picker row order: row 0 is Red and row 6 is BlackOrWhite, and every
        // ColorSource method maps a row back through colorChoices.idAt.
        colorChoices = OptionList.create();
        colorChoices.add(ColorChoice.Red.getValue());
        colorChoices.add(ColorChoice.Orange.getValue());
        colorChoices.add(ColorChoice.Yellow.getValue());
        colorChoices.add(ColorChoice.Green.getValue());
        colorChoices.add(ColorChoice.Blue.getValue());
        colorChoices.add(ColorChoice.Purple.getValue());
        colorChoices.add(ColorChoice.BlackOrWhite.getValue());
    }

    // ---- table view ----
    @Override
    int getCellKind(int indexPath, int table) {
        // Returns the key that was passed to addValue for this position, either STATISTIC_SECTION
        // or COLOR_ROW.
        return statsAdapter.indexOfPair(indexPath, table);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        // Sets the grouped style before the metric list and title are prepared.
        getGridView().setStyle(TableView.TableStyle.Grouped);
        buildStatOptions();
        setTitle(AppUtils.getString("SettingsStatistic"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // Resolves page, then pane, then stat from the shared StopwatchPageList; a missing index
        // reads as -1, and panes.get(-1) throws, so the intent must carry valid indexes.
        StatDetailLauncher launcher = new StatDetailLauncher(getIntent());
        StopwatchPageList list = StopwatchPageList.getInstance();
        StopwatchPage page = list.getPages().get(launcher.getPageIndex());
        ArrayList panes = page.getPanes();
        // The cast assumes the pane at this index is a StatsPane; a pane of another type fails
        // here with a ClassCastException.
        pane = (StatsPane) panes.get(launcher.getPaneIndex());
        statConfig = pane.statAt(launcher.getStatIndex());
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rebuilds the row model before asking the table to rebuild, so the table reads the new
        // statsAdapter.
        buildColorOptions();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int indexPath, int table, TableViewCell previousCell) {
        int sectionId = statsAdapter.indexOfPair(indexPath, table);
        TableViewCell cell;
        // A recycled cell is reused without restyling; only its text, detail and accessory are set
        // again below.
        if (previousCell != null) {
            cell = previousCell;
        } else if (sectionId == STATISTIC_SECTION) {
            // Value1 style lets the statistic row show the current metric title as detail text
            // next to its label.
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        } else {
            cell = new TableViewCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        // Both rows take their label from the localized string stored in statsAdapter.
        cell.setText(statsAdapter.findText(indexPath, table));

        if (sectionId == STATISTIC_SECTION) {
            // The detail text is read from statConfig each time, so refreshCellIn after a pick
            // shows the new metric title.
            cell.setDetailText(AppUtils.metricTitle(statConfig.getKind()));
        } else if (sectionId == COLOR_ROW) {
            // Looks up this stat's position in the pane and draws a fresh preview image on every
            // call, so after a color change the refreshed row shows the new color.
            int index = pane.indexOfStat(statConfig);
            Drawable grid = pane.drawGrid(index);
            ImageView imageView = new ImageView(getThisContext());
            imageView.setImageDrawable(grid);
            cell.setAccessoryView(imageView);
        }
        return cell;
    }

    @Override
    void onCellSelected(int indexPath, int table, TableViewCell cell) {
        int sectionId = statsAdapter.indexOfPair(indexPath, table);
        // The statistic row opens a category picker over statOptions, pre-selected to the stat's
        // current kind.
        if (sectionId == STATISTIC_SECTION) {
            CategoryPickerDialog dialog = new CategoryPickerDialog(getThisContext());
            dialog.setItems(statOptions);
            dialog.setTitle(statsAdapter.findText(indexPath, table));
            dialog.setSelection(statConfig.getKind());
            dialog.setSubtitle("Stopwatch");
            dialog.setSelectListener(new CategoryPickerDialog.SelectListener() {
                @Override
                void onSelected(MetricField kind) {
                    // The will-change notification is posted before setKind and the did-change
                    // notification after setInstance, so listeners see the whole change at once;
                    // commit saves the new kind first.
                    StopwatchPageList.postWillChangeNotification();
                    statConfig.setKind(kind);
                    statConfig.commit();
                    StopwatchPageList list = StopwatchPageList.getInstance();
                    // Passes the same list instance back to setInstance with flag true, after the
                    // StatField has already been changed in place.
                    StopwatchPageList.setInstance(list, true);
                    StopwatchPageList.postDidChangeNotification();
                    // Redraws only the tapped row, using the indexPath and table captured from
                    // onCellSelected.
                    TableView.refreshCellIn(getGridView(), indexPath, table);
                }
            });
            dialog.show();
        } else if (sectionId == COLOR_ROW) {
            // The color row opens a checkmark list whose rows come from the ColorSource below;
            // each callback gets the row position as value.
            ColorPickerDialog dialog = new ColorPickerDialog(getThisContext());
            dialog.setStyle(TableView.TableStyle.Grouped);
            dialog.setTitle(AppUtils.getString("SettingsTextColor"));
            dialog.setCheckmarks(true);
            dialog.setSource(new ColorPickerDialog.ColorSource() {
                @Override
                int getItemCount() {
                    return colorChoices.size();
                }

                @Override
                FontStyle fontFor(int value) {
                    FontStyle font;
                    // Every row uses the same 24-point font weight, chosen from
                    // AppUtils.stopwatchStatsTextStyle; any style other than Light or Bold gets
                    // the regular font.
                    if (AppUtils.stopwatchStatsTextStyle == LineWeight.Light) {
                        font = AppUtils.getLightFont(24.0f, true);
                    } else if (AppUtils.stopwatchStatsTextStyle == LineWeight.Bold) {
                        font = AppUtils.getBoldFont(24.0f, true);
                    } else {
                        font = AppUtils.getRegularFont(24.0f, true);
                    }
                    return font;
                }

                @Override
                Integer swatchColor(int value) {
                    Integer color;
                    // The swatch color depends only on whether the stopwatch background is black,
                    // not on the row.
                    if (StopwatchSettings.isBlackBackground()) {
                        color = ThemeColors.swatchOnBlack;
                    } else {
                        color = ThemeColors.swatchOnWhite;
                    }
                    return color;
                }

                @Override
                Integer defaultColor(int value) {
                    // Row value goes through colorChoices to a ColorChoice, then to the color for
                    // the current background on a phone; for example, row 2 gives Yellow's value,
                    // which fromValue turns back into a ColorChoice.
                    ColorChoice choice = ColorChoice.fromValue(colorChoices.idAt(value));
                    return StatField.colorFor(choice, StopwatchSettings.isBlackBackground(), DeviceKind.Phone);
                }

                @Override
                CharSequence subtitleFor(int value) {
                    // Every row shows the same text: this stat's current value, formatted from the
                    // run model's context, so each color is previewed on live data.
                    RunModel runModel = RunModel.getRunModel();
                    StopwatchContext context = runModel.notifyUpdate();
                    return AppUtils.formatMetric(statConfig.getKind(), context);
                }

                @Override
                boolean isSelected(int value) {
                    // Only the row whose ColorChoice equals the stat's current color type gets the
                    // checkmark.
                    ColorChoice choice = ColorChoice.fromValue(colorChoices.idAt(value));
                    return choice == statConfig.getColorType();
                }

                @Override
                void onItemSelected(int value) {
                    // Uses the same notification bracket as the metric pick, with setColorType in
                    // place of setKind.
                    StopwatchPageList.postWillChangeNotification();
                    ColorChoice choice = ColorChoice.fromValue(colorChoices.idAt(value));
                    statConfig.setColorType(choice);
                    StopwatchPageList list = StopwatchPageList.getInstance();
                    StopwatchPageList.setInstance(list, true);
                    StopwatchPageList.postDidChangeNotification();
                    TableView.refreshCellIn(getGridView(), indexPath, table);
                }
            });
            dialog.show();
        }
    }

    // ---- adapter ----
    @Override
    int getRowCount() {
        // All three sizing methods pass straight through to statsAdapter, so the table's shape
        // follows only what buildColorOptions added.
        return statsAdapter.maxOrder();
    }

    @Override
    int getRowHeight(int indexPath) {
        return statsAdapter.countMatching(indexPath);
    }

    @Override
    int getColumnCount() {
        return statsAdapter.size();
    }

}
