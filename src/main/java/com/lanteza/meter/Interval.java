/*
 * Holds one workout step: how it ends (its measure kind, with a run time, a length in a chosen
 * unit or a latitude and longitude), its name, and min/max pairs for six target ranges. The length
 * is kept in its own unit and turned into metres through metersPer only when getDistance or
 * setDistance is called. The copy constructor copies every field, and countTargets reports how
 * many of the six ranges hold a positive bound.
 */
package com.lanteza.meter;

/**
 * One step of an activity's workout: what ends it (time, distance, location or a lap), its name,
 * and the target ranges that the alerts watch. Stored as an activityInterval row.
 */
final class Interval {

    /**
     * The step's name: a step type, or at None a name of the user's own.
     */
    static final class StepName extends IndexedStringValue {
        /**
         * None's code is the default, but the selectable range from getMinIndex to getMaxIndex
         * starts one past it, so None is never offered as a step type and stands for a name the
         * user typed.
         */
        @Override
        int getDefaultIndex() {
            return WorkoutStepType.None.getCode();
        }

        @Override
        int getMinIndex() {
            return WorkoutStepType.None.getCode() + 1;
        }

        @Override
        int getMaxIndex() {
            return WorkoutStepType.getLastStep().getCode();
        }

        @Override
        String stringAt(int index) {
            // A code with no step type gives null here instead of a name.
            WorkoutStepType type = WorkoutStepType.fromCode(index);
            return type != null ? getKindName(type) : null;
        }
    }

    /**
     * A new step ends by run time with a zero length in kilometres, and with every target bound at
     * zero, so countTargets starts at 0.
     */
    private MeasureKind measureKind = MeasureKind.RunTime;
    private final StepName name = new StepName();
    private double runTime;
    private double length;
    private LengthUnit lengthMeasure = LengthUnit.Kilometers;
    private double latitude;
    private double longitude;
    private int heartRateMin;
    private int heartRateMax;
    private double speedMin;
    private double speedMax;
    private double paceMin;
    private double paceMax;
    private int crankCadenceMin;
    private int crankCadenceMax;
    private int powerMin;
    private int powerMax;
    private int strideCadenceMin;
    private int strideCadenceMax;

    Interval() {
    }

    Interval(Interval other) {
        measureKind = other.measureKind;
        // The name is copied by its index and cached string, not shared, because the field is
        // final and each Interval owns its own StepName.
        name.setIndexAndString(other.name.getIndex(), other.name.getCachedString());
        runTime = other.runTime;
        length = other.length;
        lengthMeasure = other.lengthMeasure;
        latitude = other.latitude;
        longitude = other.longitude;
        heartRateMin = other.heartRateMin;
        heartRateMax = other.heartRateMax;
        speedMin = other.speedMin;
        speedMax = other.speedMax;
        paceMin = other.paceMin;
        paceMax = other.paceMax;
        crankCadenceMin = other.crankCadenceMin;
        crankCadenceMax = other.crankCadenceMax;
        powerMin = other.powerMin;
        powerMax = other.powerMax;
        strideCadenceMin = other.strideCadenceMin;
        strideCadenceMax = other.strideCadenceMax;
    }

    /**
     * The step type's name, its constant's words: WarmUp gives "Warm Up".
     */
    static String getKindName(WorkoutStepType type) {
        // The pattern inserts a space wherever a lowercase letter is followed by an uppercase
        // letter or a digit, so "Step2" gives "Step 2", while a run of capitals such as "ABc" is
        // left whole.
        return type.name().replaceAll("(?<=[a-z])(?=[A-Z0-9])", " ");
    }

    static String getMeasureName(MeasureKind kind) {
        return kind.toString();
    }

    /**
     * Metres in one of the unit.
     */
    private static double metersPer(LengthUnit unit) {
        // Any unit not listed here counts as one metre per unit.
        switch (unit) {
            case Kilometers:
                return 1000.0;
            case Centimeters:
                return 0.01;
            case Millimeters:
                return 0.001;
            case Miles:
                return 1609.344;
            case NauticalMiles:
                return 1852.0;
            case Yards:
                return 0.9144;
            case Feet:
                return 0.3048;
            case Inches:
                return 0.0254;
            default:
                return 1.0;
        }
    }

    /**
     * The number of target ranges set.
     */
    int countTargets() {
        int count = 0;
        // A range counts once when either bound is above zero, so a heart rate minimum of 120 with
        // a maximum of 0 still adds 1. Zero or negative bounds on both sides mean the range is
        // unset.
        count += heartRateMin > 0 || heartRateMax > 0 ? 1 : 0;
        count += speedMin > 0.0 || speedMax > 0.0 ? 1 : 0;
        count += paceMin > 0.0 || paceMax > 0.0 ? 1 : 0;
        count += crankCadenceMin > 0 || crankCadenceMax > 0 ? 1 : 0;
        count += powerMin > 0 || powerMax > 0 ? 1 : 0;
        count += strideCadenceMin > 0 || strideCadenceMax > 0 ? 1 : 0;
        return count;
    }

    MeasureKind getMeasureKind() {
        return measureKind;
    }

    void setMeasureKind(MeasureKind measureKind) {
        this.measureKind = measureKind;
    }

    StepName getName() {
        return name;
    }

    double getRunTime() {
        return runTime;
    }

    void setRunTime(double runTime) {
        this.runTime = runTime;
    }

    double getLength() {
        return length;
    }

    void setLength(double length) {
        this.length = length;
    }

    LengthUnit getLengthMeasure() {
        return lengthMeasure;
    }

    void setLengthMeasure(LengthUnit lengthMeasure) {
        // A null unit falls back to kilometres, so metersPer never switches on null, which would
        // throw.
        this.lengthMeasure = lengthMeasure != null ? lengthMeasure : LengthUnit.Kilometers;
    }

    /**
     * The length in metres.
     */
    double getDistance() {
        // For example, a length of 5 in Miles gives 5 × 1609.344 = 8046.72 metres.
        return length * metersPer(lengthMeasure);
    }

    void setDistance(double meters) {
        // The metres are stored in the current unit: 8046.72 metres with Kilometers leaves a
        // length of 8.04672. Changing the unit later does not convert that number, so it then
        // stands for a different distance. Set the unit before the distance.
        length = meters / metersPer(lengthMeasure);
    }

    /**
     * A step's targets hold no distance (its length is its measure, not a target), so the whole
     * and hundredth units of its distance target are none.
     */
    int getDistanceWhole() {
        // Both parts are constant zeros, so any caller that builds a distance target from them
        // always gets 0.
        return 0;
    }

    int getDistanceFraction() {
        return 0;
    }

    double getLatitude() {
        return latitude;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    double getLongitude() {
        return longitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    int getHeartRateMin() {
        return heartRateMin;
    }

    void setHeartRateMin(int value) {
        heartRateMin = value;
    }

    int getHeartRateMax() {
        return heartRateMax;
    }

    void setHeartRateMax(int value) {
        heartRateMax = value;
    }

    double getSpeedMin() {
        return speedMin;
    }

    void setSpeedMin(double value) {
        speedMin = value;
    }

    double getSpeedMax() {
        return speedMax;
    }

    void setSpeedMax(double value) {
        speedMax = value;
    }

    /**
     * The fastest pace of the range, the smaller number.
     */
    double getPaceMin() {
        return paceMin;
    }

    void setPaceMin(double value) {
        paceMin = value;
    }

    double getPaceMax() {
        return paceMax;
    }

    void setPaceMax(double value) {
        paceMax = value;
    }

    int getCrankCadenceMin() {
        return crankCadenceMin;
    }

    void setCrankCadenceMin(int value) {
        crankCadenceMin = value;
    }

    int getCrankCadenceMax() {
        return crankCadenceMax;
    }

    void setCrankCadenceMax(int value) {
        crankCadenceMax = value;
    }

    int getPowerMin() {
        return powerMin;
    }

    void setPowerMin(int value) {
        powerMin = value;
    }

    int getPowerMax() {
        return powerMax;
    }

    void setPowerMax(int value) {
        powerMax = value;
    }

    int getStrideCadenceMin() {
        return strideCadenceMin;
    }

    void setStrideCadenceMin(int value) {
        strideCadenceMin = value;
    }

    int getStrideCadenceMax() {
        return strideCadenceMax;
    }

    void setStrideCadenceMax(int value) {
        strideCadenceMax = value;
    }
}
