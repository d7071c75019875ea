/*
 * Turns per-activity-kind run totals from an ActivityModel into rows of a sectioned stats list.
 * loadDataSource installs the model as dataSource. Each section maps to one entry of
 * dataSource.runs, whose kind name becomes the section footer, and findRun(section, row) picks the
 * summary for a cell. getRowContent builds ordered label/value pairs: totals, then per-record
 * averages, then speed or pace, then optional step, heart-rate, cycle-cadence and power rows.
 * willDisplayCell starts a modal PlanActivity for the summary's type id.
 */
package com.lanteza.meter;

import android.content.Context;

final class ActivitySummaryAdapter extends StatsListAdapter {
	ActivitySummaryAdapter(Context context) {
		super(context);
	}

	@Override
	void loadDataSource() {
		// Replaced on every call; the footer and row methods read dataSource without a null check,
		// so this must run before they are used.
		dataSource = new ActivityModel();
	}

	@Override
	String getFooterTitle(int section) {
		// The section index is used directly as an index into runs, so sections and runs share one
		// order.
		RunListBase.RunSummary activ = dataSource.runs.get(section);
		return activ.getKindName();
	}

	@Override
	void willDisplayCell(int section, int row, TableViewCell cell) {
		Context context = getContext();
		// Does nothing when there is no context or no loaded data.
		if (context != null && dataSource != null) {
			RunListBase.RunSummary summary = dataSource.findRun(section, row);
			PlanActivity.PlanIntent intent = new PlanActivity.PlanIntent();
			intent.setPlanId(summary.getTypeId());
			intent.setModal(true);
			intent.start(context);
		}
	}

	@Override
	TextPairList getRowContent(int section, int row) {
		RunListBase.RunSummary summary = dataSource.findRun(section, row);
		TextPairList result = new TextPairList();
		UserActivity activ = summary.getStartLinked();
		// A summary without a linked starting activity yields an empty list, since units, labels
		// and the speed/pace choice all come from that activity.
		if (activ == null)
			return result;

		// isSpeedBased picks the speed rows over the pace rows further down.
		boolean isTime = activ.isSpeedBased();
		DistanceUnit units = activ.getDistanceUnit();
		// Gates both calorie rows, total and average, on a positive totalCalories.
		boolean hasPace = summary.totalCalories > 0.0;
		String text = AppUtils.formatString("%d", summary.recordCount);
		result.add(AppUtils.localize("CalendarCount"), text);

		// totalDistance is shown here as the total distance and divided by recordCount for the
		// average distance.
		text = AppUtils.formatDistance(units, summary.totalDistance, false, true, true);
		result.add(AppUtils.localize("distanceLabel"), text);

		text = TimeFormat.formatDuration(summary.totalTime, true);
		result.add(activ.formatLabel("%sTimeLower"), text);

		text = AppUtils.formatElevation(units, summary.totalAscent, true, true);
		result.add(AppUtils.localize("ascentLabel"), text);

		text = AppUtils.formatElevation(units, summary.totalDescent, true, true);
		result.add(AppUtils.localize("descentLabel"), text);

		if (hasPace) {
			// The second argument is the inverse of useCalories and the label key switches on the
			// same flag, so value and label follow one setting.
			text = AppUtils.formatEnergy(summary.totalCalories, !AppUtils.useCalories);
			String fmt = AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel");
			result.add(fmt, text);
		}

		// Each average divides a total by recordCount; for example, a total distance of 42.0 over
		// 4 records shows 10.5.
		text = AppUtils.formatDistance(units, summary.totalDistance / summary.recordCount, false, true,
			false);
		result.add(AppUtils.localize("CalendarAverageDistance"), text);

		text = TimeFormat.formatDuration(summary.totalTime / summary.recordCount, true);
		result.add(activ.formatLabel("Average%sTimeLower"), text);

		text = AppUtils.formatElevation(units, summary.totalAscent / summary.recordCount, true, false);
		result.add(AppUtils.localize("CalendarAverageAscent"), text);

		text = AppUtils.formatElevation(units, summary.totalDescent / summary.recordCount, true, false);
		result.add(AppUtils.localize("CalendarAverageDescent"), text);

		if (hasPace) {
			text = AppUtils.formatEnergy(summary.totalCalories / summary.recordCount, !AppUtils.useCalories);
			String fmt = AppUtils.localize(
				AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn");
			result.add(fmt, text);
		}

		// Speed-based activities show average and fastest speed. Others show pace, where minPace
		// is the fastest pace.
		if (isTime) {
			double avgPace = AppUtils.speedFrom(summary.totalDistance, summary.totalTime);
			text = AppUtils.formatSpeed(units, avgPace, true);
			result.add(AppUtils.localize("CalendarAverageSpeed"), text);

			// The fastest row is added only for a positive value, so a zero peakValue or minPace
			// adds no row.
			if (summary.peakValue > 0.0) {
				String fmt = AppUtils.formatSpeed(units, summary.peakValue, true);
				result.add(AppUtils.localize("fastestSpeedLabel"), fmt);
			}
		} else {
			text = AppUtils.formatPace(units, AppUtils.paceFrom(summary.totalDistance, summary.totalTime),
				true);
			result.add(AppUtils.localize("CalendarAveragePace"), text);

			if (summary.minPace > 0.0) {
				text = AppUtils.formatPace(units, summary.minPace, true);
				result.add(AppUtils.localize("fastestPaceLabel"), text);
			}
		}

		// The step rows are independent of each other; average cadence needs both steps and a
		// positive stepTime, and is dropped when computeCadence returns 0 or less.
		if (summary.stepCount > 0)
			result.add(AppUtils.localize("stepsLabel"),
				AppUtils.formatSteps(summary.stepCount, true));
		if (summary.maxStepRate > 0)
			result.add(AppUtils.localize("maxStepCadenceLabel"),
				AppUtils.formatCadence(summary.maxStepRate, true));
		if (summary.stepCount > 0 && summary.stepTime > 0.0) {
			int cadence = AppUtils.computeCadence(summary.stepCount, summary.stepTime);
			if (cadence > 0)
				result.add(AppUtils.localize("avgStepCadenceLabel"),
					AppUtils.formatCadence(cadence, true));
		}

		// Heart-rate rows take the max from maxHeartRate and the average from heartRateSum /
		// cadenceSum: 15000 / 100 gives 150. The average is 0 when cadenceSum is 0.
		if (summary.cadenceSum > 0.0 || summary.maxHeartRate > 0) {
			int avgCadence = summary.cadenceSum > 0.0
				? (int)(summary.heartRateSum / summary.cadenceSum) : 0;
			result.add(AppUtils.localize("maxHeartRateLabel"),
				AppUtils.formatHeartRate(summary.maxHeartRate, true));
			result.add(AppUtils.localize("avgHeartRateLabel"),
				AppUtils.formatHeartRate(avgCadence, true));
		}

		// Cycle-cadence rows take the max from maxCycleCadence and the average from energySum /
		// calorieSum, with 0 when calorieSum is 0.
		if (summary.calorieSum > 0.0 || summary.maxCycleCadence > 0) {
			int avgHR = summary.calorieSum > 0.0
				? (int)(summary.energySum / summary.calorieSum) : 0;
			result.add(AppUtils.localize("maxCycleCadenceLabel"),
				AppUtils.formatCycleCadence(summary.maxCycleCadence, true));
			result.add(AppUtils.localize("avgCycleCadenceLabel"),
				AppUtils.formatCycleCadence(avgHR, true));
		}

		// The power block appears when there is timed power or a positive max; avgPower is
		// powerSum per unit of powerTime, truncated, so 9000 / 60 gives 150.
		if (summary.powerTime > 0.0 || summary.maxPower > 0) {
			int avgPower = summary.powerTime > 0.0
				? (int)(summary.powerSum / summary.powerTime) : 0;
			result.add(AppUtils.localize("maxPowerLabel"),
				AppUtils.formatPower(summary.maxPower, true));
			result.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(avgPower, true));

			if (summary.powerBalanceTime > 0.0) {
				// Balance is rounded, not truncated: 3090 / 60 = 51.5 shows 52.
				int balance = (int)Math.round(summary.powerBalanceSum / summary.powerBalanceTime);
				result.add(AppUtils.localize("avgPowerBalanceLabel"),
					AppUtils.formatPowerBalance(balance, true));
			}

			if (summary.workSum > 0.0)
				result.add(AppUtils.localize("powerOutputLabel"),
					AppUtils.formatPowerOutput(summary.workSum, true));
			if (summary.adjustedPowerTime > 0.0) {
				// Adjusted power is the fourth root of the time-weighted mean of fourth powers:
				// 6e9 / 60 = 1e8, whose fourth root is 100.
				int adjusted = (int)Math.round(Math.pow(summary.adjustedPowerFourthPowerSum / summary.adjustedPowerTime, 0.25));
				result.add(AppUtils.localize("adjustedPowerLabel"),
					AppUtils.formatPower(adjusted, true));
				// The variability row is added only when isFiniteValue accepts the result.
				double var = AppUtils.computeVariability(adjusted, avgPower);
				if (AppUtils.isFiniteValue(var))
					result.add(AppUtils.localize("powerVariabilityLabel"),
						AppUtils.formatVariability(var));
			}

			// Fixed-duration power rows follow. Only this first one has a label and the rest pass
			// null. Each row is added only when hasPower accepts its field, and its duration text
			// is appended to the formatted value, as " (5:00)" after maxAltitude.
			if (AppUtils.hasPower(summary.maxLap))
				result.add(AppUtils.localize("peakPowerLabel"),
					AppUtils.formatPower(summary.maxLap, true).concat(" (0:20)"));
			if (AppUtils.hasPower(summary.maxTemperature))
				result.add(null, AppUtils.formatPower(summary.maxTemperature, true)
					.concat(" (1:00)"));
			if (AppUtils.hasPower(summary.maxAltitude))
				result.add(null, AppUtils.formatPower(summary.maxAltitude, true).concat(" (5:00)"));
			if (AppUtils.hasPower(summary.maxAscentRate))
				result.add(null, AppUtils.formatPower(summary.maxAscentRate, true)
					.concat(" (10:00)"));
			if (AppUtils.hasPower(summary.maxSpeed))
				result.add(null,
					AppUtils.formatPower(summary.maxSpeed, true).concat(" (20:00)"));
			if (AppUtils.hasPower(summary.maxLoad))
				result.add(null,
					AppUtils.formatPower(summary.maxLoad, true).concat(" (1:00:00)"));
		}

		return result;
	}
}
