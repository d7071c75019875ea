/*
 * Plots each heart-rate sample's maxY against its minX. A flagged maxY marks a break and an
 * invalid point.
 */
package com.lanteza.meter;

final class ZoneSeriesView extends CadenceRepo {
   private ZoneSeriesView(int size) {
      super(size);

      RunHeartRateData r = getHeartRateData();
      if (r != null)
         r.getCalories();
   }

   static ZoneSeriesView create(int size) {
      ZoneSeriesView result = new ZoneSeriesView(size);
      // Returns null instead of an empty view, so callers must check for null.
      return result.size() != 0 ? result : null;
   }

   @Override
   boolean isValidAt(int index) {
      // This is the exact inverse of isBreakAt, so every index is either valid or a break.
      return !AppUtils.isFlagged(getHeartRateData().getSamples()[index].maxY);
   }

   @Override
   FloatRect getBounds() {
      RunHeartRateData raw = getHeartRateData();
      // X runs from the first to the last sample's minX, and Y runs from the rate offset up to the
      // total calories, so at least one sample is required.
      return FloatRect.fromDoubles(raw.getSamples()[0].minX, raw.getRateOffset(),
            raw.getSamples()[raw.getSampleCount() - 1].minX - raw.getSamples()[0].minX, raw.getTotalCalories() - raw.getRateOffset());
   }

   @Override
   FloatPoint getPoint(int index) {
      SampleRecord sample = getHeartRateData().getSamples()[index];
      return FloatPoint.of(sample.minX, sample.maxY);
   }

   @Override
   boolean isBreakAt(int index) {
      return AppUtils.isFlagged(getHeartRateData().getSamples()[index].maxY);
   }
}
