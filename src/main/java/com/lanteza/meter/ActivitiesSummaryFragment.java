/*
 * Fragment that shows a table of past activities and can export a per-activity summary as a CSV
 * file. The table created in onCreateView is kept as the presenter, and each lifecycle callback
 * forwards to it after calling super. loadRunData writes one header row and then one row for each
 * summary record in the presenter's data source, in matching column order. The whole export sits
 * between MeterApplication.beforeStartup and afterStartup, whether or not a file could be opened.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ActivitiesSummaryFragment extends RunAnalysisFragment {
  /**
   * Set only in onCreateView; the lifecycle callbacks below use it without a null check, so they
   * rely on Android creating the view before onStart.
   */
  private StatsListAdapter presenter;

  @Override
  public void onStart() {
    super.onStart();
    presenter.start();
  }

  @Override
  public void onResume() {
    super.onResume();
    presenter.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    presenter.pause();
  }

  @Override
  public void onStop() {
    super.onStop();
    presenter.stop();
  }

  @Override
  CsvWriter loadRunData(boolean humanReadable, boolean combine) {
    MeterApplication.beforeStartup();

    String fileName = getFileName();
    CsvWriter writer = new CsvWriter(fileName, combine);
    writer.setCompress(humanReadable);

    // With no output file, every header and row write is skipped, but afterStartup still runs.
    if (writer.getFile() != null) {
      // Labels come from the same global distance unit used for the row values below, so headers
      // and numbers agree.
      String distance = AppUtils.getDistanceUnitLabel(AppUtils.distanceUnit);
      String speed = AppUtils.getSpeedUnitLabel(AppUtils.distanceUnit);
      String altitude = AppUtils.getAltitudeUnitLabel(AppUtils.distanceUnit);

      // The 39 header cells written from here line up one-to-one, in order, with the 39 writeField
      // calls in the row loop; adding or moving a column means changing both lists together.
      writer.writeText("CSVHeaderActivity");
      writer.writeText("CSVHeaderCount");
      writer.writeFormatted("CSVHeaderDistanceFmt", distance);
      ActivityTypeInfo activityType = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
      // The time label is localized from the default activity type. It is written as-is for the
      // formatted duration column and again through the seconds format for the raw-seconds column.
      String timeLabel = activityType.localize("%sTime");
      writer.writeField(timeLabel);
      writer.writeFormatted("CSVHeaderSecsFmt", timeLabel);
      writer.writeFormatted("CSVHeaderAscentFmt", altitude);
      writer.writeFormatted("CSVHeaderDescentFmt", altitude);
      if (AppUtils.useCalories) {
        writer.writeText("CSVHeaderCalories");
      } else {
        writer.writeText("CSVHeaderEnergyBurn");
      }
      writer.writeFormatted("CSVHeaderAverageDistanceFmt", distance);
      String averageTimeLabel = activityType.localize("Average%sTime");
      writer.writeField(averageTimeLabel);
      writer.writeFormatted("CSVHeaderSecsFmt", averageTimeLabel);
      writer.writeFormatted("CSVHeaderAverageAscentFmt", altitude);
      writer.writeFormatted("CSVHeaderAverageDescentFmt", altitude);
      if (AppUtils.useCalories) {
        writer.writeText("CSVHeaderAverageCalories");
      } else {
        writer.writeText("CSVHeaderAverageEnergyBurn");
      }

      writer.writeFormatted("CSVHeaderAverageSpeedFmt", speed);
      writer.writeText("CSVHeaderAveragePace");
      writer.writeText("CSVHeaderAveragePaceSecs");
      writer.writeFormatted("CSVHeaderFastestSpeedFmt", speed);
      writer.writeText("CSVHeaderFastestPace");
      writer.writeText("CSVHeaderFastestPaceSecs");

      writer.writeText("CSVHeaderSteps");
      writer.writeText("CSVHeaderMaximumStepCadence");
      writer.writeText("CSVHeaderAverageStepCadence");

      writer.writeText("CSVHeaderMaximumHeartRate");
      writer.writeText("CSVHeaderAverageHeartRate");

      writer.writeText("CSVHeaderMaximumCycleCadence");
      writer.writeText("CSVHeaderAverageCycleCadence");

      writer.writeText("CSVHeaderMaximumPower");
      writer.writeText("CSVHeaderAveragePower");
      writer.writeText("CSVHeaderAdjustedPower");
      writer.writeText("CSVHeaderAveragePowerBalance");
      writer.writeText("CSVHeaderPowerOutput");
      writer.writeText("CSVHeaderPowerVariability");

      writer.writeText("CSVHeaderPeakPower20Sec");
      writer.writeText("CSVHeaderPeakPower1Min");
      writer.writeText("CSVHeaderPeakPower5Min");
      writer.writeText("CSVHeaderPeakPower10Min");
      writer.writeText("CSVHeaderPeakPower20Min");
      writer.writeText("CSVHeaderPeakPower1Hr");

      // Ends the header row; every data row after it is closed by its own endRow.
      writer.endRow();
      RunListBase runs = presenter.getDataSource();
      // Groups are walked from getNextIndex()-1 down to 0, so the last group comes first; for
      // example, 3 groups are written in the order 2, 1, 0. Within each group, records go in order
      // from 0 to getEndIndex(i)-1.
      for (int i = runs.getNextIndex() - 1; i >= 0; --i) {
        for (int j = 0, end = runs.getEndIndex(i); j < end; ++j) {
          RunListBase.RunSummary record = runs.findRun(i, j);

          // Prepare the values
          double duration = record.totalTime;
          // Average time per record: for example, 3600 s over 4 records gives 900 s. With a
          // recordCount of 0, this double division yields Infinity or NaN rather than throwing.
          double pace = duration / record.recordCount;
          // Overall speed from total distance and time; it fills the average-speed column.
          double fastest = AppUtils.computeSpeed(record.totalDistance, duration);
          double speedPace = AppUtils.computePace(record.totalDistance, record.totalTime);
          double speedSeconds = AppUtils.convertPace(AppUtils.distanceUnit, speedPace);
          // 359999 s is 99:59:59, so any longer pace is written as 0. The fastest pace below is
          // capped the same way.
          if (speedSeconds > 359999.0) {
            speedSeconds = 0;
          }
          double fastestPaceSeconds = AppUtils.convertPace(AppUtils.distanceUnit, record.minPace);
          if (fastestPaceSeconds > 359999.0) {
            fastestPaceSeconds = 0;
          }

          int cadence = 0;
          // Cadence is computed only when both step count and step time are positive; otherwise 0
          // is written.
          if (record.stepCount > 0 && record.stepTime > 0) {
            cadence = AppUtils.computeCadence(record.stepCount, record.stepTime);
          }

          int heartRate = 0;
          if (record.cadenceSum > 0) {
            // Integer average of the two sums as named; for example, 14000 / 100 gives 140. A zero
            // divisor leaves 0.
            heartRate = (int)(record.heartRateSum / record.cadenceSum);
          }

          int cycleCadence = 0;
          if (record.calorieSum > 0) {
            cycleCadence = (int)(record.energySum / record.calorieSum);
          }

          int power = 0;
          if (record.powerTime > 0) {
            // The int cast truncates: a powerSum of 45001 over a powerTime of 200 gives 225.
            power = (int)(record.powerSum / record.powerTime);
          }

          int epower = 0;
          if (record.adjustedPowerTime > 0) {
            // Fourth root of the time-averaged fourth powers, rounded. For example, a mean of
            // 1.6e9 gives exactly 200.
            epower = (int)Math.round(Math.pow(record.adjustedPowerFourthPowerSum / record.adjustedPowerTime, 1 / 4.0));
          }

          int averageAscent = 0;
          if (record.powerBalanceTime > 0) {
            // Despite its name, this holds the rounded average power balance, written in the
            // power-balance column.
            averageAscent = (int)Math.round(record.powerBalanceSum / record.powerBalanceTime);
          }

          // Negative sums are clamped to 0 before being formatted as power output.
          double vi = Math.max(record.workSum, 0);
          double variability = AppUtils.computeVariability(epower, power);

          // Each row starts with the linked end record's date and time, then the record count.
          writer.writeField(record.getEndLinked().formatDateTime());
          writer.writeField(AppUtils.format("%d", record.recordCount));
          writer.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, record.totalDistance, false, false, true));
          writer.writeField(AppUtils.formatDuration(record.totalTime));
          writer.writeField(AppUtils.formatSeconds(record.totalTime));
          writer.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, record.totalAscent, false, true));
          writer.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, record.totalDescent, false, true));
          writer.writeField(AppUtils.formatEnergy(record.totalCalories, false));
          // The per-activity averages divide each total by recordCount.
          writer.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, record.totalDistance / record.recordCount, false, false, true));
          writer.writeField(AppUtils.formatDuration(pace));
          writer.writeField(AppUtils.formatSeconds(pace));
          writer.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, record.totalAscent / record.recordCount, false, true));
          writer.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, record.totalDescent / record.recordCount, false, true));
          writer.writeField(AppUtils.formatEnergy(record.totalCalories / record.recordCount, false));
          writer.writeField(AppUtils.formatSpeed(AppUtils.distanceUnit, fastest, false));
          writer.writeField(AppUtils.formatDuration(speedSeconds));
          writer.writeField(AppUtils.formatSeconds(speedSeconds));
          writer.writeField(AppUtils.formatSpeed(AppUtils.distanceUnit, record.peakValue, false));
          writer.writeField(AppUtils.formatDuration(fastestPaceSeconds));
          writer.writeField(AppUtils.formatSeconds(fastestPaceSeconds));
          // Values that fail the validity or positivity checks are written as a literal "0"
          // instead of being formatted.
          writer.writeField(AppUtils.isValidStepCount(record.stepCount) ? AppUtils.formatStepCount(record.stepCount, false) : "0");
          writer.writeField(AppUtils.isValidCadence(record.maxStepRate) ? AppUtils.formatStepCadence(record.maxStepRate, false) : "0");
          writer.writeField(AppUtils.isValidCadence(cadence) ? AppUtils.formatStepCadence(cadence, false) : "0");
          writer.writeField(record.maxHeartRate > 0 ? AppUtils.formatHeartRate(record.maxHeartRate, false) : "0");
          writer.writeField(heartRate > 0 ? AppUtils.formatHeartRate(heartRate, false) : "0");
          writer.writeField(record.maxCycleCadence > 0 ? AppUtils.formatCycleCadence(record.maxCycleCadence, false) : "0");
          writer.writeField(cycleCadence > 0 ? AppUtils.formatCycleCadence(cycleCadence, false) : "0");
          writer.writeField(AppUtils.formatPower(record.maxPower, false));
          writer.writeField(AppUtils.formatPower(power, false));
          writer.writeField(AppUtils.formatPower(epower, false));
          writer.writeField(AppUtils.formatPowerBalance(averageAscent, false));
          writer.writeField(AppUtils.formatPowerOutput(vi, false));
          writer.writeField(AppUtils.formatVariability(variability));
          writer.writeField(AppUtils.formatPower(record.maxLap, false));
          writer.writeField(AppUtils.formatPower(record.maxTemperature, false));
          writer.writeField(AppUtils.formatPower(record.maxAltitude, false));
          writer.writeField(AppUtils.formatPower(record.maxAscentRate, false));
          writer.writeField(AppUtils.formatPower(record.maxSpeed, false));
          writer.writeField(AppUtils.formatPower(record.maxLoad, false));
          writer.endRow();
        }
      }
      // Closed only after all rows are written and only when a file exists; the caller gets the
      // closed writer.
      writer.close();
    }
    MeterApplication.afterStartup();
    return writer;
  }

  String getFileName() {
    // Always yields the same name, "Activities.csv".
    return AppUtils.format("Activities.%s", "csv");
  }

  @Override
  String getRunName() {
    // The app name and the localized activities tab title, separated by a space.
    return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.getLocalizedString("TabActivities"));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Gives the Fragment an Options Menu
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    // Adds only the export entries, without calling super.
    addExportMenu(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Builds a new table each time the view is created and keeps it as the presenter that the
    // lifecycle callbacks and loadRunData use.
    return (presenter = new RunHistoryTable(requireContext())).getContentView();
  }
}
