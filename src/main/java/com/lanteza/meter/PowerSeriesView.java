/*
 * Plots each sample's sampleSpeed against its cumulative distance. Negative speeds mark breaks and
 * invalid points.
 */
package com.lanteza.meter;

final class PowerSeriesView extends CompactRunData {
   private PowerSeriesView(int size) {
      super(size);
   }

   static PowerSeriesView create(int size) {
      PowerSeriesView result = new PowerSeriesView(size);
      // A zero-size view is never returned, so callers get null and must handle it.
      return result.size() != 0 ? result: null;
   }

   @Override
   boolean isBreakAt(int index) {
      // A negative speed splits the line here. The same test inverted gives isValidAt, so any
      // index is exactly one of break or valid.
      return getRawRun().getSamples()[index].sampleSpeed < 0.0;
   }

   @Override
   FloatRect getBounds() {
      RunSensorData r = getRawRun();
      // X spans first to last cumulativeDistance, and Y spans min to max speed.
      return FloatRect.fromDoubles(r.getSamples()[0].cumulativeDistance, r.getMinSpeed(),
            r.getSamples()[r.getCount() - 1].cumulativeDistance - r.getSamples()[0].cumulativeDistance, r.getMaxSpeed() - r.getMinSpeed());
   }

   @Override
   FloatPoint getPoint(int index) {
      RunSummary sample = getRawRun().getSamples()[index];
      double pace = sample.sampleSpeed;
      // negative values are drawn as 0
      double displayPace = pace < 0.0 ? 0.0 : pace;
      return FloatPoint.fromDoubles(sample.cumulativeDistance, displayPace);
   }

   @Override
   boolean isValidAt(int index) {
      return getRawRun().getSamples()[index].sampleSpeed >= 0.0;
   }
}
