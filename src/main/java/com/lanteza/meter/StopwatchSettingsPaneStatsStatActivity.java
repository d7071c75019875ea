package com.lanteza.meter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Edits one stat slot of a stats pane on a stopwatch page: which metric it shows and its text
 * color. The page, pane and stat are chosen by indexes carried in the launching intent.
 */
public final class StopwatchSettingsPaneStatsStatActivity extends BaseChartScreen {
    // ---- routing inputs (page/pane/stat indexes) ----
    static final class StatDetailLauncher extends MeterActivity.ActivityIntent {
        /**
         * Builds an intent that opens this screen; the three indexes still have to be set before
         * launching.
         */
        StatDetailLauncher() { super(StopwatchSettingsPaneStatsStatActivity.class); }
        /**
         * Wraps an intent that already exists so the indexes can be read back from it.
         */
        StatDetailLauncher(Intent sourceIntent) { super(sourceIntent); }

        /**
         * Each getter returns -1 when its extra is absent. onBeforeCreate uses these values
         * directly as list indexes, so a launcher must set all three.
         */
        int getPageIndex()    { return getIntent2().getIntExtra(prefixKey("pageIndex"), -1); }
        int getPaneIndex()    { return getIntent2().getIntExtra(prefixKey("paneIndex"), -1); }
        int getStatIndex()    { return getIntent2().getIntExtra(prefixKey("statIndex"), -1); }

        /**
         * Keys go through prefixKey on both the write and read side, so the key strings here must
         * match the getters exactly.
         */
        void setPageIndex(int idx)  { getIntent2().putExtra(prefixKey("pageIndex"), idx); }
        void setPaneIndex(int idx)  { getIntent2().putExtra(prefixKey("paneIndex"), idx); }
        void setStatIndex(int idx)  { getIntent2().putExtra(prefixKey("statIndex"), idx); }
    }

    // ---- constants ----
    private static final int STATISTIC_SECTION = 0;
    /**
     * Row ids stored with each row through addValue and returned by indexOfPair. getCell and
     * onCellSelected branch on them, so the two must stay distinct.
     */
    private static final int COLOR_ROW = 1;

    // ---- fields ----
    private StatsPane pane;
    /**
     * Position in this list is the position in the color picker; idAt maps a picker position back
     * to a stored color value.
     */
    private OptionList colorChoices;
    private ArrayList statOptions;
    /**
     * The stat being edited, resolved once in onBeforeCreate. Both pickers change it and then
     * republish the page list.
     */
    private StatField statConfig;
    private MarkerTable statsAdapter;

    // ---- helpers ----
    private void buildStatOptions() {
        // The order written here does not reach the picker, because the list is replaced by a
        // sorted copy below. The extra kinds added after this are appended to it, so it must
        // accept add.
        statOptions = MetricKind.listOf(MetricKind.None, MetricKind.RunTime, MetricKind.StoppedTime, MetricKind.Distance,
                MetricKind.Calories, MetricKind.Elevation, MetricKind.Ascent, MetricKind.Descent,
                MetricKind.SpeedPace, MetricKind.Speed, MetricKind.Pace, MetricKind.TrailingSplitAverageSpeedPace,
                MetricKind.TrailingSplitAverageSpeed,
                MetricKind.TrailingSplitAveragePace, MetricKind.AverageSpeedPace, MetricKind.AverageSpeed,
                MetricKind.AveragePace, MetricKind.FastestSpeedPace,
                MetricKind.FastestSpeed, MetricKind.FastestPace, MetricKind.RemainingDistance, MetricKind.RemainingTime,
                MetricKind.BadGPSTime, MetricKind.Grade,
                MetricKind.FromBestTime, MetricKind.FromBestDistance, MetricKind.FromMedianTime,
                MetricKind.FromMedianDistance, MetricKind.FromWorstTime,
                MetricKind.FromWorstDistance, MetricKind.FromAnyBMWTime, MetricKind.FromAnyBMWDistance,
                MetricKind.FromCompetitorsTime,
                MetricKind.FromCompetitorsDistance, MetricKind.OdometerAll, MetricKind.OdometerThisYear,
                MetricKind.OdometerThisMonth,
                MetricKind.OdometerThisWeek, MetricKind.OdometerToday, MetricKind.ActivityOdometerAll,
                MetricKind.ActivityOdometerThisYear,
                MetricKind.ActivityOdometerThisMonth, MetricKind.ActivityOdometerThisWeek,
                MetricKind.ActivityOdometerToday,
                MetricKind.RouteOdometerAll, MetricKind.RouteOdometerThisYear, MetricKind.RouteOdometerThisMonth,
                MetricKind.RouteOdometerThisWeek,
                MetricKind.RouteOdometerToday, MetricKind.OdometerLastYear, MetricKind.OdometerLastMonth,
                MetricKind.OdometerLastWeek,
                MetricKind.OdometerYesterday, MetricKind.ActivityOdometerLastYear, MetricKind.ActivityOdometerLastMonth,
                MetricKind.ActivityOdometerLastWeek, MetricKind.ActivityOdometerYesterday,
                MetricKind.RouteOdometerLastYear,
                MetricKind.RouteOdometerLastMonth, MetricKind.RouteOdometerLastWeek, MetricKind.RouteOdometerYesterday,
                MetricKind.ClockTime,
                MetricKind.Direction, MetricKind.TotalTime, MetricKind.ArrivalTime, MetricKind.HeartRate,
                MetricKind.AverageHeartRate, MetricKind.MaximumHeartRate,
                MetricKind.CycleCadence, MetricKind.AverageCycleCadence, MetricKind.MaximumCycleCadence,
                MetricKind.WheelRPM, MetricKind.CurrentSplitRunTime,
                MetricKind.CurrentSplitStoppedTime, MetricKind.CurrentSplitDistance,
                MetricKind.CurrentSplitAverageSpeed,
                MetricKind.CurrentSplitAveragePace, MetricKind.CurrentSplitAverageSpeedPace,
                MetricKind.CurrentSplitFastestSpeed,
                MetricKind.CurrentSplitFastestPace, MetricKind.CurrentSplitFastestSpeedPace,
                MetricKind.CurrentSplitAscent,
                MetricKind.CurrentSplitDescent, MetricKind.CurrentSplitCalories,
                MetricKind.CurrentSplitAverageHeartRate,
                MetricKind.CurrentSplitMaximumHeartRate, MetricKind.CurrentSplitAverageCycleCadence,
                MetricKind.CurrentSplitMaximumCycleCadence,
                MetricKind.CurrentIntervalRunTime, MetricKind.CurrentIntervalStoppedTime,
                MetricKind.CurrentIntervalDistance,
                MetricKind.CurrentIntervalAverageSpeed, MetricKind.CurrentIntervalAveragePace,
                MetricKind.CurrentIntervalAverageSpeedPace,
                MetricKind.CurrentIntervalFastestSpeed, MetricKind.CurrentIntervalFastestPace,
                MetricKind.CurrentIntervalFastestSpeedPace,
                MetricKind.CurrentIntervalAscent, MetricKind.CurrentIntervalDescent,
                MetricKind.CurrentIntervalCalories,
                MetricKind.CurrentIntervalAverageHeartRate, MetricKind.CurrentIntervalMaximumHeartRate,
                MetricKind.CurrentIntervalAverageCycleCadence, MetricKind.CurrentIntervalMaximumCycleCadence,
                MetricKind.CurrentIntervalName,
                MetricKind.CurrentIntervalNumber, MetricKind.CurrentIntervalRepetition,
                MetricKind.CurrentSplitRemainingDistance,
                MetricKind.CurrentSplitRemainingTime, MetricKind.CurrentIntervalRemainingDistance,
                MetricKind.CurrentIntervalRemainingTime,
                MetricKind.PreviousSplitRunTime, MetricKind.PreviousSplitStoppedTime, MetricKind.PreviousSplitDistance,
                MetricKind.PreviousSplitAverageSpeed, MetricKind.PreviousSplitAveragePace,
                MetricKind.PreviousSplitAverageSpeedPace,
                MetricKind.PreviousSplitFastestSpeed, MetricKind.PreviousSplitFastestPace,
                MetricKind.PreviousSplitFastestSpeedPace,
                MetricKind.PreviousSplitAscent, MetricKind.PreviousSplitDescent, MetricKind.PreviousSplitCalories,
                MetricKind.PreviousSplitAverageHeartRate, MetricKind.PreviousSplitMaximumHeartRate,
                MetricKind.PreviousSplitAverageCycleCadence,
                MetricKind.PreviousSplitMaximumCycleCadence, MetricKind.PreviousIntervalRunTime,
                MetricKind.PreviousIntervalStoppedTime,
                MetricKind.PreviousIntervalDistance, MetricKind.PreviousIntervalAverageSpeed,
                MetricKind.PreviousIntervalAveragePace,
                MetricKind.PreviousIntervalAverageSpeedPace, MetricKind.PreviousIntervalFastestSpeed,
                MetricKind.PreviousIntervalFastestPace,
                MetricKind.PreviousIntervalFastestSpeedPace, MetricKind.PreviousIntervalAscent,
                MetricKind.PreviousIntervalDescent,
                MetricKind.PreviousIntervalCalories, MetricKind.PreviousIntervalAverageHeartRate,
                MetricKind.PreviousIntervalMaximumHeartRate,
                MetricKind.PreviousIntervalAverageCycleCadence, MetricKind.PreviousIntervalMaximumCycleCadence,
                MetricKind.PreviousIntervalName,
                MetricKind.PreviousIntervalNumber, MetricKind.TrailingSplitRunTime, MetricKind.TrailingSplitStoppedTime,
                MetricKind.TrailingSplitDistance, MetricKind.TrailingSplitFastestSpeed,
                MetricKind.TrailingSplitFastestPace,
                MetricKind.TrailingSplitFastestSpeedPace, MetricKind.TrailingSplitAscent,
                MetricKind.TrailingSplitDescent,
                MetricKind.TrailingSplitCalories, MetricKind.TrailingSplitAverageHeartRate,
                MetricKind.TrailingSplitMaximumHeartRate,
                MetricKind.TrailingSplitAverageCycleCadence, MetricKind.TrailingSplitMaximumCycleCadence,
                MetricKind.Bike, MetricKind.Shoes, MetricKind.Power,
                MetricKind.AveragePower, MetricKind.MaximumPower, MetricKind.CurrentSplitAveragePower,
                MetricKind.CurrentSplitMaximumPower,
                MetricKind.PreviousSplitAveragePower, MetricKind.PreviousSplitMaximumPower,
                MetricKind.TrailingSplitAveragePower,
                MetricKind.TrailingSplitMaximumPower, MetricKind.CurrentIntervalAveragePower,
                MetricKind.CurrentIntervalMaximumPower,
                MetricKind.PreviousIntervalAveragePower, MetricKind.PreviousIntervalMaximumPower,
                MetricKind.AdjustedPower, MetricKind.PowerVariability,
                MetricKind.PowerIntensity, MetricKind.PowerScore, MetricKind.PeakPower20Sec, MetricKind.PeakPower1Min,
                MetricKind.PeakPower5Min,
                MetricKind.PeakPower10Min, MetricKind.PeakPower20Min, MetricKind.PeakPower1Hr,
                MetricKind.AveragePower3Sec, MetricKind.AveragePower20Sec,
                MetricKind.AveragePower1Min, MetricKind.AveragePower5Min, MetricKind.AveragePower10Min,
                MetricKind.AveragePower20Min,
                MetricKind.AveragePower1Hr, MetricKind.CurrentSplitAdjustedPower,
                MetricKind.CurrentSplitPowerVariability,
                MetricKind.CurrentSplitPowerIntensity, MetricKind.CurrentSplitPowerScore,
                MetricKind.PreviousSplitAdjustedPower,
                MetricKind.PreviousSplitPowerVariability, MetricKind.PreviousSplitPowerIntensity,
                MetricKind.PreviousSplitPowerScore,
                MetricKind.TrailingSplitAdjustedPower, MetricKind.TrailingSplitPowerVariability,
                MetricKind.TrailingSplitPowerIntensity,
                MetricKind.TrailingSplitPowerScore, MetricKind.CurrentIntervalAdjustedPower,
                MetricKind.CurrentIntervalPowerVariability,
                MetricKind.CurrentIntervalPowerIntensity, MetricKind.CurrentIntervalPowerScore,
                MetricKind.PreviousIntervalAdjustedPower,
                MetricKind.PreviousIntervalPowerVariability, MetricKind.PreviousIntervalPowerIntensity,
                MetricKind.PreviousIntervalPowerScore,
                MetricKind.Temperature, MetricKind.Humidity, MetricKind.Steps, MetricKind.StepCadence,
                MetricKind.AverageStepCadence, MetricKind.MaximumStepCadence,
                MetricKind.CurrentSplitSteps, MetricKind.CurrentSplitAverageStepCadence,
                MetricKind.CurrentSplitMaximumStepCadence,
                MetricKind.PreviousSplitSteps, MetricKind.PreviousSplitAverageStepCadence,
                MetricKind.PreviousSplitMaximumStepCadence,
                MetricKind.TrailingSplitSteps, MetricKind.TrailingSplitAverageStepCadence,
                MetricKind.TrailingSplitMaximumStepCadence,
                MetricKind.CurrentIntervalSteps, MetricKind.CurrentIntervalAverageStepCadence,
                MetricKind.CurrentIntervalMaximumStepCadence,
                MetricKind.PreviousIntervalSteps, MetricKind.PreviousIntervalAverageStepCadence,
                MetricKind.PreviousIntervalMaximumStepCadence,
                MetricKind.PowerBalance, MetricKind.AveragePowerBalance, MetricKind.CurrentSplitAveragePowerBalance,
                MetricKind.PreviousSplitAveragePowerBalance, MetricKind.TrailingSplitAveragePowerBalance,
                MetricKind.CurrentIntervalAveragePowerBalance, MetricKind.PreviousIntervalAveragePowerBalance,
                MetricKind.PowerOutput,
                MetricKind.CurrentSplitPowerOutput, MetricKind.PreviousSplitPowerOutput,
                MetricKind.TrailingSplitPowerOutput,
                MetricKind.CurrentIntervalPowerOutput, MetricKind.PreviousIntervalPowerOutput,
                MetricKind.BatteryLevel);

        // When either feature flag 1 or 2 is on, five more kinds are offered. They are appended
        // before the sort, so they appear in sorted position rather than at the end.
        if (AppUtils.isFeatureEnabled(1) ||
                AppUtils.isFeatureEnabled(2)) {
            statOptions.add(MetricKind.ClimbSpeed);
            statOptions.add(MetricKind.ClimbSpeedQuantum);
            statOptions.add(MetricKind.BatteryUsage);
            statOptions.add(MetricKind.WheelRevs);
            statOptions.add(MetricKind.CrankRevs);
        }
        // statOptions is replaced, not sorted in place, so anything holding the earlier list would
        // not see the sorted one.
        statOptions = AppUtils.sortedCopy(statOptions);
    }

    /**
     * Rebuilds the two-row model and the seven color choices from scratch, so calling it again
     * does not duplicate rows.
     */
    private void buildColorOptions() {
        statsAdapter = MarkerTable.create();
        statsAdapter.addValue(STATISTIC_SECTION, AppUtils.getString("SettingsStatistic"));
        statsAdapter.addValue(COLOR_ROW, AppUtils.getString("SettingsTextColor"));

        // The order of the adds fixes the picker order: position 0 is Red, position 2 is Yellow
        // and position 6 is BlackOrWhite.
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
        // The returned value is the row id, STATISTIC_SECTION or COLOR_ROW.
        return statsAdapter.indexOfPair(indexPath, table);
    }

    /**
     * Stat options are built here. The row model is built in updateLaunchState.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        buildStatOptions();
        setTitle(AppUtils.getString("SettingsStatistic"));
    }

    /**
     * Resolves page, then pane, then stat from the intent indexes. The item at paneIndex must be a
     * StatsPane, or the cast fails.
     */
    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        StatDetailLauncher launcher = new StatDetailLauncher(getIntent());
        StopwatchPageList list = StopwatchPageList.getInstance();
        StopwatchPage page = (StopwatchPage) list.getPages().get(launcher.getPageIndex());
        ArrayList panes = page.getPanes();
        pane = (StatsPane) panes.get(launcher.getPaneIndex());
        statConfig = pane.statAt(launcher.getStatIndex());
    }

    /**
     * Rebuilds the row model before the table is rebuilt, so the table never reads an empty
     * statsAdapter.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        buildColorOptions();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int indexPath, int table, TableViewCell previousCell) {
        int sectionId = statsAdapter.indexOfPair(indexPath, table);
        TableViewCell cell;
        // A reused cell keeps the style it was created with. Only text, detail text and accessory
        // view are set on every call.
        if (previousCell != null) {
            cell = previousCell;
        } else if (sectionId == STATISTIC_SECTION) {
            cell = new TableViewCell(getThisContext());
            // Value1 leaves room for the detail text that shows the current metric label.
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        } else {
            cell = new TableViewCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        cell.setText(statsAdapter.findText(indexPath, table));

        if (sectionId == STATISTIC_SECTION) {
            cell.setDetailText(AppUtils.getLabel(statConfig.getKind()));
        } else if (sectionId == COLOR_ROW) {
            // The preview is drawn at the stat's position as found by indexOfStat, not at the
            // intent's statIndex. A new ImageView is created on every call.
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
        if (sectionId == STATISTIC_SECTION) {
            StatPickerDialog dialog = new StatPickerDialog(getThisContext());
            dialog.setItems(statOptions);
            dialog.setTitle(statsAdapter.findText(indexPath, table));
            // Preselects the kind the stat has now.
            dialog.setSelection(statConfig.getKind());
            dialog.setSubtitle("Stopwatch");
            dialog.setSelectListener(new StatPickerDialog.SelectListener() {
                @Override
                void onSelected(MetricKind kind) {
                    // The change sits between the will-change and did-change posts, so observers
                    // see the old state before it and the new state after it. setInstance
                    // republishes the same list instance.
                    StopwatchPageList.postWillChangeNotification();
                    statConfig.setKind(kind);
                    statConfig.commit();
                    StopwatchPageList list = StopwatchPageList.getInstance();
                    StopwatchPageList.setInstance(list, true);
                    StopwatchPageList.postDidChangeNotification();
                    // Only the tapped row is redrawn.
                    TableView.refreshCellIn(getGridView(), indexPath, table);
                }
            });
            dialog.show();
        } else if (sectionId == COLOR_ROW) {
            ColorPickerDialog dialog = new ColorPickerDialog(getThisContext());
            dialog.setStyle(TableView.TableStyle.Grouped);
            dialog.setTitle(AppUtils.getString("SettingsTextColor"));
            // Checkmarks follow isSelected, so only the stat's current color is marked.
            dialog.setCheckmarks(true);
            dialog.setSource(new ColorPickerDialog.ColorSource() {
                @Override
                int getItemCount() {
                    return colorChoices.size();
                }

                // Ignores the row. Every row uses a 24-point font matching the app line weight;
                // any weight other than Light or Bold falls back to Regular.
                @Override
                FontStyle fontFor(int value) {
                    FontStyle font;
                    if (AppUtils.statsTextStyle == LineWeight.Light) {
                        font = AppUtils.getLightFont(24.0f, true);
                    } else if (AppUtils.statsTextStyle == LineWeight.Bold) {
                        font = AppUtils.getBoldFont(24.0f, true);
                    } else {
                        font = AppUtils.getRegularFont(24.0f, true);
                    }
                    return font;
                }

                // Ignores the row. Only the background setting picks the swatch color.
                @Override
                Integer swatchColor(int value) {
                    Integer color;
                    if (StopwatchSettings.isBlackBackground()) {
                        color = ThemeColors.swatchOnBlack;
                    } else {
                        color = ThemeColors.swatchOnWhite;
                    }
                    return color;
                }

                // The picker position is mapped to a ColorChoice, for example position 1 to
                // Orange. It is then resolved for the current background on the phone layout.
                @Override
                Integer defaultColor(int value) {
                    ColorChoice choice = ColorChoice.fromValue(colorChoices.idAt(value));
                    return StatField.colorFor(choice, StopwatchSettings.isBlackBackground(), DeviceType.Phone);
                }

                // Every row shows the same live reading of the stat's metric, so the rows differ
                // only in color. A fresh context is taken each time a row is drawn.
                @Override
                CharSequence subtitleFor(int value) {
                    RunModel runModel = RunModel.getRunModel();
                    StopwatchContext context = runModel.notifyUpdate();
                    return AppUtils.formatMetric(statConfig.getKind(), context);
                }

                // Compares against the stat's stored color type, so exactly the row of the current
                // choice is marked.
                @Override
                boolean isSelected(int value) {
                    ColorChoice choice = ColorChoice.fromValue(colorChoices.idAt(value));
                    return choice == statConfig.getColorType();
                }

                // Uses the same will-change and did-change sequence as the metric picker, with the
                // color set between the two posts.
                @Override
                void onItemSelected(int value) {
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
        // These three delegate to the row model, so they follow whatever buildColorOptions last
        // built.
        return statsAdapter.maxOrder();
    }

    @Override
    int getRowHeight(int indexPath) {
        return statsAdapter.markerIndex(indexPath);
    }

    @Override
    int getColumnCount() {
        return statsAdapter.size();
    }

}
