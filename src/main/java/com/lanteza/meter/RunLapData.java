package com.lanteza.meter;

/**
 * Exposes a run's lap samples through the SeriesBase row accessors.
 */
class RunLapData extends SeriesBase {

    private final RunStepData lapSet;

    RunLapData(int id) {
        super(id);
        lapSet = RunStepData.forRun(id);
    }

    /**
     * Returns null when the run has no lap data or no valid rows.
     */
    static RunLapData forRunOrNull(int id) {
        if (ActivityStore.hasLapData(id)) {
            RunLapData data = new RunLapData(id);
            if (data.size() != 0) {
                return data;
            }
        }
        return null;
    }

    RunStepData getLapSet() {
        return lapSet;
    }

    // number of valid rows
    @Override
    int size() {
        if (lapSet == null)
            return 0;
        return lapSet.getValidCount();
    }

    double getIndex(int rowId) {
        // rowId must be below size(). Accessors assume lapSet is non-null.
        return lapSet.getSamples()[rowId].totalSteps;
    }

    @Override
    double getTime(int rowId) {
        return lapSet.getSamples()[rowId].time;
    }

    @Override
    double getSpeed(int rowId) {
        double speed = lapSet.getSamples()[rowId].speed;
        // Speed, altitude and distance are converted to the user's units only when convertsUnits()
        // is set.
        if (convertsUnits())
            speed = AppUtils.convertSpeed(getUnits(), speed);
        return speed;
    }

    // Step rows carry no altitude; SeriesBase's default answers.

    @Override
    double getDistance(int rowId) {
        double distance = lapSet.getSamples()[rowId].distance;
        if (convertsUnits())
            distance = AppUtils.convertLength(getUnits(), distance);
        return distance;
    }

    // Step rows carry no heart rate; SeriesBase's default answers.

    @Override
    double getCalories(int rowId) {
        double calories = lapSet.getSamples()[rowId].calories;
        // Switches to kilojoules only when calories are not the display unit; for example, 100
        // kcal becomes 418.68 kJ.
        if (convertsUnits() && !AppUtils.useCalories) {
            calories = 4.1868 * calories; // kcal to kJ
        }
        return calories;
    }

    double getEnergy(int rowId) {
        double energy = lapSet.getSamples()[rowId].calorieRate;
        if (convertsUnits() && !AppUtils.useCalories) {
            energy = 4.1868 * energy; // kcal to kJ
        }
        return energy;
    }

    @Override
    double getCadence(int rowId) {
        return lapSet.getSamples()[rowId].stepsPerMinute;
    }

    /** Steps per minute at the row. */
    @Override
    int getStepCadence(int rowId) {
        return lapSet.getSamples()[rowId].stepsPerMinute;
    }

    /** Steps taken from the start up to the row. */
    @Override
    int getStepCount(int rowId) {
        return lapSet.getSamples()[rowId].totalSteps;
    }

}
