/*
 * Series over one lap that plots each sample's calories against its distance and treats samples
 * with an invalid calorie value as breaks. The constructor computes calories on the lap's step
 * data, and create() returns null instead of an empty series.
 */
package com.lanteza.meter;

final class TrackSeries2 extends RunLapData {


    private TrackSeries2(int lapIndex) {


        super(lapIndex);

        final RunStepData lapSet = this.getLapSet();

        if (lapSet != null) {

            lapSet.calculateCalories();
        }

    }


    static TrackSeries2 create(int lapIndex) {

        final TrackSeries2 result = new TrackSeries2(lapIndex);

        // A lap with no points gives null, so callers must check the result.
        if (result.size() == 0) {

            return null;
        }

        return result;

    }


    @Override
    boolean isValidAt(int index) {


        final ElevationSample[] allSamples = getLapSet().getSamples();

        // The exact opposite of isBreakAt() for the same index.
        return !AppUtils.isInvalid(allSamples[index].calories);

    }


    @Override
    FloatRect getBounds() {


        final RunStepData lapSet = getLapSet();

        // The first two arguments are the first sample's distance and the last calorie rate. The
        // last two are differences from them: the distance span up to the last valid sample, and
        // total calories minus that rate. getValidCount() must be at least one.
        final FloatRect dataRange = FloatRect.fromDoubles(

                lapSet.getSamples()[0].distance,
                lapSet.getLastCalorieRate(),

                lapSet.getSamples()[lapSet.getValidCount() - 1].distance - lapSet.getSamples()[0].distance,
                lapSet.getTotalCalories() - lapSet.getLastCalorieRate()

        );

        return dataRange;

    }


    @Override
    FloatPoint getPoint(int index) {


        final ElevationSample[] allSamples = getLapSet().getSamples();

        final ElevationSample sample = allSamples[index];
        final FloatPoint point = FloatPoint.of(sample.distance, sample.calories);

        return point;

    }


    @Override
    boolean isBreakAt(int index) {


        final ElevationSample[] allSamples = getLapSet().getSamples();

        return AppUtils.isInvalid(allSamples[index].calories);

    }
}
