/*
 * Chart series that plots each RunStatsSnapshot's speed against its time offset, using the data
 * returned by getData. A negative speed marks both a break and an invalid point and is drawn at
 * zero; other speeds go through AppUtils.toDisplayValue. The bounds run from the first to the last
 * sample's offset and from getMinPace to getMaxPace.
 */
package com.lanteza.meter;

final class DescentChartSeries extends TrackPoints {
   private DescentChartSeries(int size) {
      super(size);
   }

   /**
    * Yields null instead of an empty series, so callers must check the result.
    */
   static DescentChartSeries create(int size) {
      DescentChartSeries series = new DescentChartSeries(size);
      return series.size() == 0 ? null : series;
   }

   @Override
   boolean isBreakAt(int index) {
      return this.getData().getSamples()[index].speed < 0.0D;
   }

   @Override
   FloatRect getBounds() {
      CadenceSensorCheck data = this.getData();
      return FloatRect.fromDoubles(
         data.getSamples()[0].timeOffset,
         data.getMinPace(),
         data.getSamples()[data.getSize() - 1].timeOffset - data.getSamples()[0].timeOffset,
         data.getMaxPace() - data.getMinPace()
      );
   }

   @Override
   FloatPoint getPoint(int index) {
      RunStatsSnapshot state = this.getData().getSamples()[index];
      double g = state.speed;
      // Negative values are drawn at zero
      g = g >= 0.0D ? AppUtils.toDisplayValue(g) : 0.0D;
      return FloatPoint.fromDoubles(state.timeOffset, g);
   }

   @Override
   boolean isValidAt(int index) {
      return this.getData().getSamples()[index].speed >= 0.0D;
   }
}
