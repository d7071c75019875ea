/*
 * Adds feature pages to the shared stopwatch page list, offering each page at most once, as
 * tracked by a done flag per page. configure takes the shared list and offers every page whose
 * feature or tier check passes. If anything was added, it stores the list back and posts a change
 * notification. A page is still marked done when it is already in the list or cannot be created,
 * so it is never offered again.
 */
package com.lanteza.meter;

/** Stopwatch page configuration. */
final class StopwatchPageBuilder {
	/**
	 * Reset at the start of each configure call and still readable after it returns.
	 */
	boolean anyAdded;
	private StopwatchPageList pages;


	/* helper */
	private void addPage(RunLayout layout, String done) {
		if (!DoneFlagStore.isDone(done)) {
			if (!pages.hasPage(layout)) {
				StopwatchPage page = StopwatchPageList.createPage(layout);
				if (page != null) {
					pages.addPage(page);
					anyAdded = true;
				}
			}
			// Marked even when the page already existed or createPage returned null, so this page
			// is never retried.
			DoneFlagStore.markDone(done);
		}
	}


	/* configuration */
	void configure() {
		pages = StopwatchPageList.getInstance();
		anyAdded = false;
		if (FeatureGate.checkTier(Feature.Pedometer)) {
			addPage(RunLayout.StepCadenceStatsAndGraph, "stopwatchPageStepCadenceStatsAndGraph");
		}
		if (FeatureFlags.isAllowed(Feature.Sensors) && DeviceSubsystem.isSourceReady()) {
			addPage(RunLayout.HeartRateStatsAndGraph, "stopwatchPageHeartRateStatsAndGraph");
		}
		if (FeatureFlags.isAllowed(Feature.Sensors) && DeviceSubsystem.isSourceAvailable()) {
			addPage(RunLayout.CycleCadenceStatsAndGraph, "stopwatchPageCycleCadenceStatsAndGraph");
		}
		if (FeatureFlags.isAllowed(Feature.Sensors) && DeviceSubsystem.isSourceSupported()) {
			addPage(RunLayout.PowerStatsAndGraph, "stopwatchPagePowerStatsAndGraph");
		}
		if (FeatureGate.checkTier(Feature.Weather)) {
			addPage(RunLayout.WeatherAndRoute, "stopwatchPageWeatherAndRoute");
		}
		if (FeatureFlags.isAllowed(Feature.MusicPlayer)) {
			addPage(RunLayout.Music, "stopwatchPageMusic");
		}
		if (FeatureGate.checkTier(Feature.Intervals)) {
			addPage(RunLayout.Intervals, "stopwatchPageIntervals");
		}
		// Two pages depend on the same Plans check, and each has its own done flag.
		if (FeatureGate.checkTier(Feature.Plans)) {
			addPage(RunLayout.Progress, "stopwatchPageProgress");
		}
		if (FeatureGate.checkTier(Feature.Plans)) {
			addPage(RunLayout.Workout, "stopwatchPageWorkout");
		}
		// The list is saved and listeners are told only when a page was actually added.
		if (anyAdded) {
			StopwatchPageList.setInstance(pages, true);
			StopwatchPageList.postDidChangeNotification();
		}
		// The reference is dropped so the builder holds the shared list only during configure.
		pages = null;
	}
}
