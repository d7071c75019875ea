/*
 * Plots each sample's ratio (grade) against its cumulative distance. Samples with a negative ratio
 * count as breaks and invalid points, and are drawn at zero.
 */
package com.lanteza.meter;

final class GradeSeriesView extends TrackPoints {
   private GradeSeriesView(int size) {
      super(size);
   }

   static GradeSeriesView create(int size) {
      GradeSeriesView result = new GradeSeriesView(size);
      // Returns null instead of an empty view, so callers must check for null before drawing.
      return result.size() != 0 ? result : null;
   }

   @Override
   boolean isBreakAt(int index) {
      return getData().getSamples()[index].ratio < 0.0;
   }

   @Override
   FloatRect getBounds() {
      CadenceSensorCheck d = getData();
      // X runs from the first to the last sample's distance; for example, 0 to 500 gives width
      // 500. Y runs from the minimum to the maximum elevation pace, so at least one sample is
      // required.
      return FloatRect.fromDoubles(d.getSamples()[0].cumulativeDistance, d.getMinElevationPace(),
            d.getSamples()[d.getSize() - 1].cumulativeDistance - d.getSamples()[0].cumulativeDistance, d.getMaxElevationPace() - d.getMinElevationPace());
   }

   @Override
   FloatPoint getPoint(int index) {
      RunStatsSnapshot sample = getData().getSamples()[index];
      double grade = sample.ratio;
      // negative grades are drawn as 0
      double g = grade >= 0.0 ? AppUtils.toDisplayPower(grade) : 0.0;
      return FloatPoint.fromDoubles(sample.cumulativeDistance, g);
   }

   @Override
   boolean isValidAt(int index) {
      return getData().getSamples()[index].ratio >= 0.0;
   }
}
