/*
 * Shows a run's intervals in a table and exports them as a CSV file. The table presenter is built
 * in onCreateView and is driven by the fragment's resume, pause and pre-destroy hooks, each
 * guarded for the time before the view exists. loadRunData writes one header row, then one row per
 * interval from loadList. Header and data test the same six flag getters in the same order, so
 * each value lands under its column. getTab sets the tab used for titles, links, file names and
 * the splits flag passed to the table.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class IntervalsCsvFragment extends RunAnalysisFragment {

	/**
	 * Null until onCreateView runs, which is why every lifecycle hook checks it before use.
	 */
	private TableController presenter;

	/**
	 * The tab this table exports: the intervals here, the splits in SplitsCsvFragment.
	 */
	ActivityTab getTab() {
		// The returned tab also picks the export file type in getExportTitle and the splits flag
		// in onCreateView.
		return ActivityTab.Intervals;
	}

	/**
	 * Called once per export in loadRunData, after the header row is written; its size sets the
	 * number of data rows.
	 */
	IntervalList loadList(int runId) {
		return IntervalList.load(runId);
	}

	@Override
	void markResumed() {
		super.markResumed();
		// Starts the table presenter with the fragment; does nothing when the view has not been
		// created yet.
		if (this.presenter != null) this.presenter.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag Android does not call onCreateOptionsMenu on the fragment, so no
		// export menu would appear.
		setHasOptionsMenu(true);
	}

	@Override
	void markPaused() {
		super.markPaused();
		// Stops the presenter when the fragment pauses, the counterpart of onStart in markResumed.
		if (this.presenter != null) this.presenter.onStop();
	}

	@Override
	void onPreDestroy() {
		super.onPreDestroy();
		// Lets the presenter finish its work before the fragment is destroyed.
		if (this.presenter != null) this.presenter.onExit();
	}

	@Override
	String getRunName() {
		return ActivityStore.getTitle(getRunId(), getTab());
	}

	@Override
	String getPlainText() {
		// Returns a link to the run's CSV for this tab, built by ActivityStore.getUrl with the
		// https scheme and the csv type.
		return ActivityStore.getUrl(getRunId(), "https", "csv", getTab());
	}

	@Override
	String getExportTitle(FileType copy) {
		FileType fileType;
		// Worked case: with getTab() returning Intervals, a File request gives IntervalsCSVFile
		// and any other value gives IntervalsCSVURL; a Splits tab would give the Splits variants.
		if (copy == FileType.File) fileType = getTab() == ActivityTab.Splits ? FileType.SplitsCSVFile : FileType.IntervalsCSVFile;
		else fileType = getTab() == ActivityTab.Splits ? FileType.SplitsCSVURL : FileType.IntervalsCSVURL;
		return ActivityStore.getExportTitle(getRunId(), fileType);
	}

	@Override
	void updateCreatedState() {
		super.updateCreatedState();
		// Rebuilds the on-screen table after the created state changes, but only once a presenter
		// exists.
		if (this.presenter != null) TableView.rebuildIfPresent(this.presenter.getTable());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Adds the export entries; the inflater argument is not used.
		this.addExportMenu(menu);
	}

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RunPrefs prefs = new RunPrefs(getArguments());
		// The last argument is true only when getTab() returns Splits, so one adapter type serves
		// either lap kind.
		this.presenter = new LapListAdapter(requireContext(), prefs.getRunId(), prefs.isTableBlack(), getTab() == ActivityTab.Splits);
		return this.presenter.getContentView();
	}

    @Override
	CsvWriter loadRunData(boolean compress, boolean external) {
    	// Brackets the export with beforeStartup and afterStartup; afterStartup runs on every
    	// path, including when nothing is written.
    	MeterApplication.beforeStartup();
    	int runId = getRunId();
    	String fileName = ActivityStore.getFileName(runId, "csv", getTab());
    	CsvWriter csv = new CsvWriter(fileName, external);
    	csv.setCompress(compress);
    	// Flag handed to formatCoordinate for latitude and longitude; it is true when the decimal
    	// separator is a comma.
    	boolean useNoDecimal = AppUtils.decimalSeparator.equals(",");
    	
    	// No file means no header and no rows; a missing activity record below has the same
    	// result.
    	if (csv.getFile() != null) {
    		ActivityStore.ActivityRecord activity = ActivityStore.getRecord(runId);
    		if (activity != null) {
    			Timestamp referenceTime = activity.getStartTime();
    			// Interval start times are written in the activity's own time zone, not the
    			// device's.
    			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.defaultLocale);
    			dateFormatter.setTimeZone(activity.getTimeZone());
    			UserActivity labels = this.getStrings();
    
    			// Each of these two labels appears twice in the header: once as a plain column
    			// name and once inside the seconds format.
    			String tabShort = labels.getIntervalType().formatLabel("%sTime");
    			String totalSummary = labels.formatLabel("Total%sTime");
    			String distanceHeader = AppUtils.distanceUnitLabel(labels.getUnits());
    			String elevationHeader = AppUtils.elevationUnitLabel(labels.getUnits());
    			String speedHeader = AppUtils.speedUnitLabel(labels.getUnits());
    
    			// Column headers, in the same order as the data fields below
    			csv.writeText("CSVHeaderName");
    			csv.writeText("CSVHeaderTime");
    			csv.writeField(tabShort);
    			csv.writeFormatted("CSVHeaderSecsFmt", tabShort);
    			csv.writeText("CSVHeaderStoppedTime");
    			csv.writeText("CSVHeaderStoppedTimeSecs");
    			csv.writeText("CSVHeaderLatitude");
    			csv.writeText("CSVHeaderLongitude");
    			csv.writeFormatted("CSVHeaderElevationFmt", elevationHeader);
    			csv.writeFormatted("CSVHeaderDistanceFmt", distanceHeader);
    			csv.writeFormatted("CSVHeaderAverageSpeedFmt", speedHeader);
    			csv.writeText("CSVHeaderAveragePace");
    			csv.writeText("CSVHeaderAveragePaceSecs");
    			csv.writeFormatted("CSVHeaderFastestSpeedFmt", speedHeader);
    			csv.writeText("CSVHeaderFastestPace");
    			csv.writeText("CSVHeaderFastestPaceSecs");
    			csv.writeFormatted("CSVHeaderAscentFmt", elevationHeader);
    			csv.writeFormatted("CSVHeaderDescentFmt", elevationHeader);
    
    			// Conditional: Energy Burn
    			if (getTableBlack()) {
    				csv.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
    			}
    
    			// Conditional: Steps, Heart Rate, Cycle Cadence, Power
    			if (this.getHasTimeData()) {
    				csv.writeText("CSVHeaderSteps");
    				csv.writeText("CSVHeaderMaximumStepCadence");
    				csv.writeText("CSVHeaderAverageStepCadence");
    			}
    			if (this.getHasDistance()) {
    				csv.writeText("CSVHeaderMaximumHeartRate");
    				csv.writeText("CSVHeaderAverageHeartRate");
    			}
    			if (this.getShowLaps()) {
    				csv.writeText("CSVHeaderMaximumCycleCadence");
    				csv.writeText("CSVHeaderAverageCycleCadence");
    			}
    			if (this.getShowGraph()) {
    				csv.writeText("CSVHeaderMaximumPower");
    				csv.writeText("CSVHeaderAveragePower");
    				csv.writeText("CSVHeaderAdjustedPower");
    				csv.writeText("CSVHeaderAveragePowerBalance");
    				csv.writeText("CSVHeaderPowerOutput");
    				csv.writeText("CSVHeaderPowerVariability");
    				csv.writeText("CSVHeaderPowerIntensity");
    				csv.writeText("CSVHeaderPowerScore");
    			}
    
    			// Conditional: Temperature
    			if (this.getHasSplits()) {
    				csv.writeText("CSVHeaderMinimumTemperature");
    				csv.writeText("CSVHeaderAverageTemperature");
    				csv.writeText("CSVHeaderMaximumTemperature");
    			}
    
    			// Always final: Total time and total distance for this interval
    			csv.writeField(totalSummary);
    			csv.writeFormatted("CSVHeaderSecsFmt", totalSummary);
    			csv.writeFormatted("CSVHeaderTotalDistanceFmt", distanceHeader);
    			csv.endRow(); // end header row
    
    			// Data rows: one row per interval
    			IntervalList intervals = loadList(runId);
    			int intervalCount = intervals.size();
    			for (int idx = 0; idx < intervalCount; idx++) {
    				IntervalItem item = intervals.get(idx);
    				// Absolute start time of the interval: the activity start time plus the item's
    				// start offset.
    				String timestamp = dateFormatter.format(AppUtils.toDate(referenceTime, item.getStartOffset()));
    				// paces above 99:59:59 are written as zero
    				double dist = AppUtils.speedToPace(labels.getUnits(), item.getPaceAverageSpeed());
    				// Worked case: 99:59:59 is 99×3600 + 59×60 + 59 = 359999 seconds, so a pace of
    				// 360000 seconds or more is written as 0.
    				if (dist > 359999.0) dist = 0.0;
    				// The same cap applies to the fastest pace; speed here holds that pace in
    				// seconds.
    				double speed = AppUtils.speedToPace(labels.getUnits(), item.getPaceFastestSpeed());
    				if (speed > 359999.0) speed = 0.0;
    				String lat = AppUtils.formatCoordinate(item.getLatitude(), useNoDecimal);
    				String lng = AppUtils.formatCoordinate(item.getLongitude(), useNoDecimal);
    
    				// Get notes (empty string if none)
    				String notes = item.getName();
    				if (notes == null || notes.isEmpty()) {
    					notes = "";
    				}
    
    				// DATA FIELDS - order must match headers exactly
    				csv.writeField(notes);                                    // Name
    				csv.writeField(timestamp);                                // Time
    				csv.writeField(AppUtils.formatDuration(item.getDuration()));     // Interval Time (formatted)
    				csv.writeField(AppUtils.formatSeconds(item.getDuration()));      // Interval Time (seconds)
    				csv.writeField(AppUtils.formatDuration(item.getStoppedTime()));  // Stop Time (formatted)
    				csv.writeField(AppUtils.formatSeconds(item.getStoppedTime()));   // Stop Time (seconds)
    				csv.writeField(lat);                                      // Latitude
    				csv.writeField(lng);                                      // Longitude
    				csv.writeField(AppUtils.formatElevation(labels.getUnits(), item.getElevation(), false, false)); // Elevation
    				csv.writeField(AppUtils.formatDistance(labels.getUnits(), item.getDistance(), false, false, false)); // Distance
    				csv.writeField(AppUtils.formatSpeed(labels.getUnits(), item.getAverageSpeed(), false)); // Average Speed
    				csv.writeField(AppUtils.formatDuration(dist));            // Average Pace (formatted)
    				csv.writeField(AppUtils.formatPaceSeconds(dist));         // Average Pace (seconds)
    				csv.writeField(AppUtils.formatSpeed(labels.getUnits(), item.getFastestSpeed(), false)); // Fastest Speed
    				csv.writeField(AppUtils.formatDuration(speed));           // Fastest Pace (formatted)
    				csv.writeField(AppUtils.formatPaceSeconds(speed));        // Fastest Pace (seconds)
    				csv.writeField(AppUtils.formatElevation(labels.getUnits(), item.getAscent(), false, false)); // Ascent
    				csv.writeField(AppUtils.formatElevation(labels.getUnits(), item.getDescent(), false, false)); // Descent
    				// As in the header, this field is written only when the table flag is
    				// set.
    				if (getTableBlack()) {          // Energy Burn (conditional)
    					csv.writeField(AppUtils.formatEnergy(item.getEnergy(), false));
    				}
    
    				// Conditional: Step fields
    				if (this.getHasTimeData()) {
    					// When hasSteps or hasStepCadence rejects a value, the cell holds the
    					// literal 0 instead of the formatter's output.
    					csv.writeField(AppUtils.hasSteps(item.getSteps()) ? AppUtils.formatSteps(item.getSteps(), false) : "0"); // Steps
    					csv.writeField(AppUtils.hasStepCadence(item.getMaxStepCadence()) ? AppUtils.formatStepCadence(item.getMaxStepCadence(), false) : "0");   // Max Cadence
    					csv.writeField(AppUtils.hasStepCadence(item.getAverageStepCadence()) ? AppUtils.formatStepCadence(item.getAverageStepCadence(), false) : "0");   // Avg Cadence
    				}
    
    				// Conditional: Heart rate fields
    				if (this.getHasDistance()) {
    					// Heart-rate cells follow the same rule, writing 0 when hasHeartRate
    					// rejects a value.
    					csv.writeField(AppUtils.hasHeartRate(item.getMaxHeartRate()) ? AppUtils.formatHeartRate(item.getMaxHeartRate(), false) : "0"); // Max HR
    					csv.writeField(AppUtils.hasHeartRate(item.getAverageHeartRate()) ? AppUtils.formatHeartRate(item.getAverageHeartRate(), false) : "0"); // Avg HR
    				}
    
    				// Conditional: Cycle cadence fields
    				if (this.getShowLaps()) {
    					csv.writeField(AppUtils.hasCycleCadence(item.getMaxCycleCadence()) ? AppUtils.formatCycleCadence(item.getMaxCycleCadence(), false) : "0"); // Max Cycle Cadence
    					csv.writeField(AppUtils.hasCycleCadence(item.getAverageCycleCadence()) ? AppUtils.formatCycleCadence(item.getAverageCycleCadence(), false) : "0"); // Avg Cycle Cadence
    				}
    
    				// Conditional: Power fields
    				if (this.getShowGraph()) {
    					// Power values go straight to their formatters with no presence check,
    					// unlike the groups above.
    					csv.writeField(AppUtils.formatPower(item.getMaxPower(), false));  // Max Power
    					csv.writeField(AppUtils.formatPower(item.getAveragePower(), false));  // Avg Power
    					csv.writeField(AppUtils.formatPower(item.getAdjustedPower(), false));  // Adjusted Power
    					csv.writeField(AppUtils.formatPowerBalance(item.getAveragePowerBalance(), false)); // Avg Power Balance
    					csv.writeField(AppUtils.formatPowerOutput(item.getPowerOutput(), false)); // Power Output
    					csv.writeField(AppUtils.formatPowerVariability(item.getPowerVariability()));        // Power Variability
    					csv.writeField(AppUtils.formatPowerIntensity(item.getPowerIntensity()));        // Power Intensity
    					csv.writeField(AppUtils.formatPowerScore(item.getPowerScore()));        // Power Score
    				}
    
    				// Conditional: Temperature fields
    				if (this.getHasSplits()) {
    					csv.writeField(AppUtils.formatTemperature(item.getMinTemperature(), 1, false)); // Min Temperature
    					csv.writeField(AppUtils.formatTemperature(item.getAverageTemperature(), 1, false)); // Avg Temperature
    					csv.writeField(AppUtils.formatTemperature(item.getMaxTemperature(), 1, false)); // Max Temperature
    				}
    
    				// FINAL FIELDS (always at end): Total Time, Total Time (seconds), Total Distance
    				csv.writeField(AppUtils.formatDuration(item.getTotalTime()));     // Total Time (formatted)
    				csv.writeField(AppUtils.formatSeconds(item.getTotalTime()));      // Total Time (seconds)
    				csv.writeField(AppUtils.formatDistance(labels.getUnits(), item.getTotalDistance(), false, false, false)); // Total Distance
    				csv.endRow(); // end data row
    			}
    			// Closed only after the last data row, inside the branch that wrote the file.
    			csv.close();
    		}
    	}
    	MeterApplication.afterStartup();
    	// The writer is returned in every case; its getFile() is null when no file could be made.
    	return csv;
	}

}
