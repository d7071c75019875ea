/*
 * Chart series that plots each elevation sample's speed against its time, using the lap set
 * returned by getLapSet. A sample with negative speed counts as both a break and an invalid point
 * and is drawn at zero; other speeds pass through AppUtils.toDisplayValue. The bounds run from the
 * first sample's time to the time of the sample at getValidCount() minus one, and from the minimum
 * to the maximum speed pace.
 */
package com.lanteza.meter;

final class AscentChartSeries extends RunLapData {
   private AscentChartSeries(int size) {
      super(size);
   }

   /**
    * Returns null rather than an empty series when the new series has size 0, so callers must
    * check the result.
    */
   static AscentChartSeries create(int size) {
      AscentChartSeries series = new AscentChartSeries(size);
      return series.size() == 0 ? null : series;
   }

   @Override
   boolean isBreakAt(int index) {
      return this.getLapSet().getSamples()[index].speed < 0.0D;
   }

   @Override
   FloatRect getBounds() {
      RunStepData lapSet = this.getLapSet();
      return FloatRect.fromDoubles(
         lapSet.getSamples()[0].time, lapSet.getMinSpeedPace(), lapSet.getSamples()[lapSet.getValidCount() - 1].time - lapSet.getSamples()[0].time, lapSet.getMaxSpeedPace() - lapSet.getMinSpeedPace()
      );
   }

   @Override
   FloatPoint getPoint(int index) {
      ElevationSample x = this.getLapSet().getSamples()[index];
      double y = x.speed;
      // Negative values are drawn at zero
      y = y >= 0.0D ? AppUtils.toDisplayValue(y) : 0.0D;
      return FloatPoint.fromDoubles(x.time, y);
   }

   @Override
   boolean isValidAt(int index) {
      return this.getLapSet().getSamples()[index].speed >= 0.0D;
   }
}
