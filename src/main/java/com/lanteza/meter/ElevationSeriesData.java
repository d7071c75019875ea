/*
 * Plots each sample's calories against its cumulative distance for one run, after recomputing
 * calories from the run's stored CaloriesUseElevation setting. Callers use create, which drops
 * runs without points, and samples with invalid calories count as breaks, not valid points.
 */
package com.lanteza.meter;

final class ElevationSeriesData extends TrackPoints {
   private ElevationSeriesData(int runId) {
      super(runId);
      if (this.size() > 0) {
         // Only that one field is loaded; if the store or the sample data is missing, calories
         // stay as they were loaded.
         ActivityStore store = ActivityStore.load(runId, ItemSet.of(FieldKey.CaloriesUseElevation));
         if (store != null) {
            CadenceSensorCheck data = this.getData();
            if (data != null) {
               data.computeCalories(!store.caloriesUseElevation());
            }
         }
      }

   }

   static ElevationSeriesData create(int runId) {
      ElevationSeriesData series = new ElevationSeriesData(runId);
      return series.size() == 0 ? null : series;
   }

   @Override
   boolean isValidAt(int index) {
      return !AppUtils.isInvalid(this.getData().getSamples()[index].calories);
   }

   @Override
   FloatRect getBounds() {
      CadenceSensorCheck data = this.getData();
      // Width spans the first to the last sample distance, e.g. 200 to 5200 gives 5000; height
      // runs from the calories offset up to the total.
      return FloatRect.fromDoubles(data.getSamples()[0].cumulativeDistance, data.getCaloriesOffset(), data.getSamples()[data.getSize() - 1].cumulativeDistance - data.getSamples()[0].cumulativeDistance, data.getCaloriesTotal() - data.getCaloriesOffset());
   }

   @Override
   FloatPoint getPoint(int index) {
      RunStatsSnapshot sample = this.getData().getSamples()[index];
      return FloatPoint.of(sample.cumulativeDistance, sample.calories);
   }

   @Override
   boolean isBreakAt(int index) {
      return AppUtils.isInvalid(this.getData().getSamples()[index].calories);
   }
}
