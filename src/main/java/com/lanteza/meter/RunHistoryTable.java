/*
 * Fills a table of run summaries from a SortedRunCollector, indexing one summary per section.
 * Footer titles and the launched summary screen use the summary's end-linked activity. Row
 * label/value pairs use the start-linked activity for distance units and for the choice between
 * speed and pace. Each row is included only when its underlying totals or maxima are present.
 */
package com.lanteza.meter;

import android.content.Context;

/// Displays activity run summaries in a table.
final class RunHistoryTable extends StatsListAdapter {
	RunHistoryTable(Context context) {
		super(context);
	}
	
	@Override
	String getFooterTitle(final int section) {
		// The section index selects the summary directly; a missing end-linked activity leaves the
		// footer empty.
		final RunListBase.RunSummary rs = dataSource.runs.get(section);
		final UserActivity activity = rs.getEndLinked();
		if (activity != null)
			return activity.getName();
		return null;
	}

	@Override
	void willDisplayCell(final int section, final int row, final TableViewCell cell) {
		final Context context = getContext();
		// Returns early without launching when there is no context or data source, or the summary
		// has no end-linked activity.
		if (context == null)
			return;
		
		final RunListBase iso = dataSource;
		if (iso == null)
			return;

		final RunListBase.RunSummary runSum = iso.findRun(section, row);
		final UserActivity activity = runSum.getEndLinked();
		if (activity == null)
			return;

		// Opens the summary screen as a modal for the end-linked activity's id.
		final RunHistorySummaryActivityActivity.SummaryIntentArgs args = new RunHistorySummaryActivityActivity.SummaryIntentArgs();
		args.setSummaryId(activity.getId());
		args.setModal(true);
		args.launch(context);
	}

	@Override
	void loadDataSource() {
		// Each call replaces the data source with a fresh SortedRunCollector.
		dataSource = new SortedRunCollector();
	}

	@Override
	TextPairList getRowContent(final int section, final int row) {
		final RunListBase.RunSummary runSum = dataSource.findRun(section, row);

		final TextPairList content = new TextPairList();
		final UserActivity activity = runSum.getStartLinked();
		// Without a start-linked activity the list stays empty, since units and the speed or pace
		// choice come from the activity.
		if (activity == null)
			return content;
		final boolean speedBased = activity.isSpeedBased();
		final DistanceUnit distUnit = activity.getDistanceUnit();

		// Energy rows appear only when totalCalories is positive.
		final boolean hasPace = runSum.totalCalories > 0.0;
		// The first row is the number of records in the summary.
		String value = AppUtils.format("%d", runSum.recordCount);

		content.add(
				AppUtils.localize("CalendarCount"),
				value);

		// totalDistance is shown here as the total distance. The averages below divide it by
		// recordCount.
		value = AppUtils.formatDistance(
				distUnit,
				runSum.totalDistance,
				false,
				true,
				true);
		content.add(
				AppUtils.localize("distanceLabel"),
				value);

		// The total row uses getTotalTime(), while the average further down divides the totalTime
		// field directly.
		value = TimeFormat.formatDuration(
				runSum.getTotalTime(),
				true);

		content.add(
				activity.localizedLabel("%sTimeLower"),
				value);

		value = AppUtils.formatAltitude(
				distUnit,
				runSum.totalAscent, true,
				true);
		content.add(
				AppUtils.localize("ascentLabel"),
				value);

		value = AppUtils.formatAltitude(
				distUnit,
				runSum.totalDescent, true,
				true);
		content.add(
				AppUtils.localize("descentLabel"),
				value);

		if (hasPace) {
			value = AppUtils.formatEnergy(
				runSum.totalCalories, !AppUtils.useCalories);

			// Label and unit follow the calories setting: the calories label when useCalories is
			// set, otherwise energy burn, with !useCalories passed to formatEnergy.
			content.add(
					AppUtils.useCalories ? AppUtils.localize("caloriesLabel") :
						AppUtils.localize("energyBurnLabel"),
					value);
		}

		// Each average divides a total by recordCount. Example: 42 km over 3 records shows an
		// average distance of 14 km.
		value = AppUtils.formatDistance(
				distUnit,
				runSum.totalDistance / runSum.recordCount,
				false,
				true,
				false);
		content.add(
				AppUtils.localize("CalendarAverageDistance"),
				value);

		value = TimeFormat.formatDuration(
				runSum.totalTime / runSum.recordCount,
				true);

		content.add(
				activity.localizedLabel("Average%sTimeLower"),
				value);

		value = AppUtils.formatAltitude(
				distUnit,
				runSum.totalAscent / runSum.recordCount,
				true, false);
		content.add(
				AppUtils.localize("CalendarAverageAscent"),
				value);

		value = AppUtils.formatAltitude(
				distUnit,
				runSum.totalDescent / runSum.recordCount,
				true, false);
		content.add(
				AppUtils.localize("CalendarAverageDescent"),
				value);

		if (hasPace) {
			value = AppUtils.formatEnergy(
				runSum.totalCalories / runSum.recordCount, !AppUtils.useCalories);
			content.add(
					AppUtils.useCalories ? AppUtils.localize("CalendarAverageCalories") :
						AppUtils.localize("CalendarAverageEnergyBurn"),
					value);
		}

		// Speed-based activities show average speed from total distance and time, plus peakValue
		// as the fastest speed when it is positive. Other activities show average pace plus
		// minPace when it is positive.
		if (speedBased) {
			value = AppUtils.formatSpeed(
				distUnit,
				AppUtils.computeSpeed(runSum.totalDistance, runSum.totalTime),
				true);

			content.add(
					AppUtils.localize("CalendarAverageSpeed"),
					value);

			if (runSum.peakValue > 0.0) {
				value = AppUtils.formatSpeed(
						distUnit,
						runSum.peakValue,
						true);
				content.add(AppUtils.localize("fastestSpeedLabel"), value);
			}
		} else {
			value = AppUtils.formatPace(
				distUnit,
				AppUtils.computePace(runSum.totalDistance, runSum.totalTime),
				true);

			content.add(
					AppUtils.localize("CalendarAveragePace"),
					value);

			// A lower pace means faster movement, so minPace is labeled as the fastest pace.
			if (runSum.minPace > 0.0) {
				value = AppUtils.formatPace(
						distUnit,
						runSum.minPace,
						true);
				content.add(AppUtils.localize("fastestPaceLabel"), value);
			}
		}

		if (runSum.stepCount > 0) {
			value = AppUtils.formatSteps(runSum.stepCount, true);
			content.add(
					AppUtils.localize("stepsLabel"),
					value);
		}

		if (runSum.maxStepRate > 0) {
			value = AppUtils.formatStepCadence(runSum.maxStepRate, true);
			content.add(
					AppUtils.localize("maxStepCadenceLabel"),
					value);
		}

		// Average step cadence needs both steps and step time, and the row is dropped when the
		// computed rate is not positive.
		if (runSum.stepCount > 0 && runSum.stepTime > 0.0) {
			final int avgStepRate = AppUtils.computeStepCadence(
					runSum.stepCount,
					runSum.stepTime);
			if (avgStepRate > 0) {
				value = AppUtils.formatStepCadence(avgStepRate, true);
				content.add(
						AppUtils.localize("avgStepCadenceLabel"),
						value);
			}
		}

		// Heart rate rows appear when either the divisor sum or the maximum is present; the
		// average then shows 0 if cadenceSum is 0.
		if (runSum.cadenceSum > 0.0 || runSum.maxHeartRate > 0) {
			// Average heart rate is heartRateSum divided by cadenceSum, truncated. Example: 54000
			// over 360 gives 150.
			final int avgHeartRate = runSum.cadenceSum > 0.0 ?
					(int)(runSum.heartRateSum / runSum.cadenceSum) : 0;
			content.add(
					AppUtils.localize("maxHeartRateLabel"),
					AppUtils.formatHeartRate(runSum.maxHeartRate, true));
			content.add(
					AppUtils.localize("avgHeartRateLabel"),
					AppUtils.formatHeartRate(avgHeartRate, true));
		}

		if (runSum.calorieSum > 0.0 || runSum.maxCycleCadence > 0) {
			// Cycle cadence follows the same pattern: energySum divided by calorieSum, or 0 when
			// calorieSum is not positive.
			final int avgCycleRate = runSum.calorieSum > 0.0 ?
					(int)(runSum.energySum / runSum.calorieSum) : 0;
			content.add(
					AppUtils.localize("maxCycleCadenceLabel"),
					AppUtils.formatCycleCadence(runSum.maxCycleCadence, true));
			content.add(
					AppUtils.localize("avgCycleCadenceLabel"),
					AppUtils.formatCycleCadence(avgCycleRate, true));
		}

		if (runSum.powerTime > 0.0 || runSum.maxPower > 0) {
			// Average power is powerSum divided by powerTime, truncated; it also feeds the
			// variability figure below.
			final int avgPower = runSum.powerTime > 0.0 ?
					(int)(runSum.powerSum / runSum.powerTime) : 0;
			content.add(
					AppUtils.localize("maxPowerLabel"),
					AppUtils.formatPower(runSum.maxPower, true));
			content.add(
					AppUtils.localize("avgPowerLabel"),
					AppUtils.formatPower(avgPower, true));
			if (runSum.powerBalanceTime > 0.0) {
				final int avgPowerBalance = (int)Math.round(
						runSum.powerBalanceSum / runSum.powerBalanceTime);
				content.add(
						AppUtils.localize("avgPowerBalanceLabel"),
						AppUtils.formatPowerBalance(avgPowerBalance, true));
			}
			if (runSum.workSum > 0.0)
				content.add(
						AppUtils.localize("powerOutputLabel"),
						AppUtils.formatPowerOutput(runSum.workSum, true));
			if (runSum.adjustedPowerTime > 0.0) {
				// Adjusted power is the fourth root of the time-weighted mean of fourth powers.
				// Example: 1.6e9 over time 10 gives 1.6e8, whose fourth root is about 112.47,
				// rounded to 112.
				final int adjPower = (int)Math.round(Math.pow(
						runSum.adjustedPowerFourthPowerSum / runSum.adjustedPowerTime, 1.0 / 4.0));
				content.add(
						AppUtils.localize("adjustedPowerLabel"),
						AppUtils.formatPower(adjPower, true));
				// Variability compares adjusted power with average power and is shown only when
				// AppUtils judges it valid.
				final double powerVar = AppUtils.computePowerVariability(adjPower, avgPower);
				if (AppUtils.isValidPowerVariability(powerVar))
					content.add(
							AppUtils.localize("powerVariabilityLabel"),
							AppUtils.formatPowerVariability(powerVar));
			}
			// Six peak power rows follow, tagged with durations from 0:20 to 1:00:00, each only
			// when isValidPower accepts it. Only the first row carries a label; the others pass
			// null.
			if (AppUtils.isValidPower(runSum.maxLap))
				content.add(
						AppUtils.localize("peakPowerLabel"),
						AppUtils.formatPower(runSum.maxLap, true).concat(" (0:20)"));
			if (AppUtils.isValidPower(runSum.maxTemperature))
				content.add(
						null,
						AppUtils.formatPower(runSum.maxTemperature, true).concat(" (1:00)"));
			if (AppUtils.isValidPower(runSum.maxAltitude))
				content.add(
						null,
						AppUtils.formatPower(runSum.maxAltitude, true).concat(" (5:00)"));
			if (AppUtils.isValidPower(runSum.maxAscentRate))
				content.add(
						null,
						AppUtils.formatPower(runSum.maxAscentRate, true).concat(" (10:00)"));
			if (AppUtils.isValidPower(runSum.maxSpeed))
				content.add(
						null,
						AppUtils.formatPower(runSum.maxSpeed, true).concat(" (20:00)"));
			if (AppUtils.isValidPower(runSum.maxLoad))
				content.add(
						null,
						AppUtils.formatPower(runSum.maxLoad, true).concat(" (1:00:00)"));
		}
		return content;
	}
}
