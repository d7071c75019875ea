/*
 * Turns an activity sample into a calories-per-second figure by one of two routes. The distance
 * route picks a per-activity table of MET values, chooses a column from the grade via gradeBucket,
 * interpolates between rows by speed in mph, and scales the MET by weight. The heart-rate route
 * applies one of four linear equations, chosen by sex and by whether a VO2 max is known. All
 * tables are built once in static blocks and only read afterwards.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/** Estimates calories burned, either from speed and grade using per-activity
 * tables or from heart rate.
 */
abstract class EnergyCalculator {

    /** Calories burned per second from speed and grade.
     *
     * @param speed speed of travel
     * @param weight user's weight
     * @param activity activity type, selects the table
     * @param grade grade value, selects the table column
     */
    static double caloriesFromDistance(final double speed, final double weight, final ActivityKind activity, final double grade) {

        double calories = 0.0;

        final ActivityTypeInfo type = ActivityTypeInfo.forType(activity);
        // Returns 0 when weight is not positive, when the activity's type lacks the distance flag, or
        // when no MET is found.
        if (weight > 0.0 && type.hasDistanceFlag()) {

            final double adjustedMet = lookupMet(speed, grade, activity);
            if (adjustedMet > 0.0) {

                // Dividing by 3600 turns the MET-times-weight product into a per-second rate.
                calories = (adjustedMet * weight * AppUtils.MET_KCAL_FACTOR) / 3600.0;
            }
        }

        return calories;
    }

    /**
     * Returns calories per second from heart rate, or 0 unless weight and age are positive and
     * AppUtils accepts the heart rate; profile must be non-null once those checks pass, since
     * isMale is called on it.
     */
    static double caloriesFromHeartRate(final double weight, final int age, final UserProfile profile, final double vO2Max, final int heartRate) {

        double calories = 0.0;

        if (weight > 0.0 && age > 0 && AppUtils.isValidHeartRate(heartRate)) {

            double calPerMin;

            // A positive vO2Max selects the equations that include it; zero or a negative value
            // falls back to equations using only heart rate, weight and age.
            if (vO2Max > 0.0) {

                if (profile.isMale()) {

                    calPerMin = ((0.271 * age) + -95.77350000000001 + (0.394 * weight) + (0.404 * vO2Max) + (0.634 * heartRate));
                } else {

                    calPerMin = ((0.274 * age) + -59.3954 + (0.103 * weight) + (0.380 * vO2Max) + (0.450 * heartRate));
                }
            } else {

                if (profile.isMale()) {

                    calPerMin = (-55.0969 + (0.6309 * heartRate) + (0.1988 * weight) + (0.2017 * age));
                } else {

                    calPerMin = (-20.4022 + (0.4472 * heartRate) - (0.1263 * weight) + (0.074 * age));
                }
            }

            // 4.1868 kilojoules make one kilocalorie, so this converts the per-minute result to
            // kilocalories per second.
            calories = (calPerMin / 4.1868) / 60.0;
        }

        return(calories);
    }

    /**
     * One speed row of a MET table: threshold is the row's speed in mph and values holds five METs
     * indexed by grade column 0 to 4, lowest grade bucket first.
     */
    private static final class TableRow {

        final double threshold;
        final double[] values;

        TableRow(final double threshold, double... values) {

            this.threshold = threshold;
            // Copies the varargs array so the row owns its values.
            this.values = new double[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }

    /**
     * Shared by Run, Walk and Hike. Rows must stay in ascending threshold order, which lookupMet's
     * clamping and backward scan rely on, and every row needs five values because the grade column
     * can be any index from 0 to 4.
     */
    private static final ArrayList<TableRow> runTable = new ArrayList<>();
    static {

        // Running
        //
        //       mph
        runTable.add(new TableRow( 1.0,   3.0,   3.0,   3.0,   3.0,    3.0));
        runTable.add(new TableRow( 2.0,   3.0,   3.0,   3.0,   3.75,   5.0));
        runTable.add(new TableRow( 2.5,   3.0,   3.0,   3.0,   4.5,    6.0));
        runTable.add(new TableRow( 3.0,   3.0,   3.14,  3.3,   4.95,   6.6));
        runTable.add(new TableRow( 3.5,   3.42,  3.61,  3.8,   5.7,    7.6));
        runTable.add(new TableRow( 4.0,   4.5,   4.75,  5.0,   7.5,    10.0));
        runTable.add(new TableRow( 4.5,   5.67,  5.99,  6.3,   9.45,   12.6));
        runTable.add(new TableRow( 5.0,   7.2,   7.6,   8.0,   12.0,   16.0));
        runTable.add(new TableRow( 5.2,   8.1,   8.55,  9.0,   13.5,   18.0));
        runTable.add(new TableRow( 6.0,   9.0,   9.5,   10.0,  15.0,   18.0));
        runTable.add(new TableRow( 6.7,   9.9,   10.45, 11.0,  16.5,   18.0));
        runTable.add(new TableRow( 7.0,   10.35, 10.93, 11.5,  17.25,  18.0));
        runTable.add(new TableRow( 7.5,   11.25, 11.88, 12.5,  18.75,  18.0));
        runTable.add(new TableRow( 8.0,   12.15, 12.83, 13.5,  18.0,   18.0));
        runTable.add(new TableRow( 8.6,   12.6,  13.3,  14.0,  18.0,   18.0));
        runTable.add(new TableRow( 9.0,   13.5,  14.25, 15.0,  18.0,   18.0));
        runTable.add(new TableRow( 10.0,  14.4,  15.2,  16.0,  18.0,   18.0));
        runTable.add(new TableRow( 10.9,  16.2,  17.1,  18.0,  18.0,   18.0));
    }

    private static final ArrayList<TableRow> cycleTable = new ArrayList<>();
    static {

        // Cycling
        //
        //        mph
        cycleTable.add(new TableRow( 5.0,   3.0,   3.0,   3.0,   4.5,   8.0));
        cycleTable.add(new TableRow(10.0,   3.0,   3.0,   6.8,   9.0,  16.0));
        cycleTable.add(new TableRow(12.0,   3.0,   3.0,   8.0,  12.0,  16.0));
        cycleTable.add(new TableRow(14.0,   3.0,   3.0,  10.0,  15.0,  20.0));
        cycleTable.add(new TableRow(16.0,   3.0,   3.0,  12.0,  16.0,  20.0));
        cycleTable.add(new TableRow(20.0,   3.0,   3.0,  16.0,  20.0,  20.0));
    }

    private static final ArrayList<TableRow> mountainCycleTable = new ArrayList<>();
    static {

        // Mountain cycling
        //
        //        mph
        mountainCycleTable.add(new TableRow( 1.0,   3.0,   3.0,   3.0,   6.0,   10.0));
        mountainCycleTable.add(new TableRow( 5.0,   3.0,   3.0,   3.0,   9.0,   15.0));
        mountainCycleTable.add(new TableRow(10.0,   3.0,   3.0,   6.8,  15.0,  20.0));
        mountainCycleTable.add(new TableRow(12.0,   3.0,   3.0,   8.0,  20.0,  20.0));
        mountainCycleTable.add(new TableRow(14.0,   3.0,   3.0,  10.0,  20.0,  20.0));
        mountainCycleTable.add(new TableRow(16.0,   3.0,   3.0,  12.0,  20.0,  20.0));
        mountainCycleTable.add(new TableRow(20.0,   3.0,   3.0,  16.0,  20.0,  20.0));
    }

    /**
     * The skate, swim, ski and rowing tables repeat one value across all five columns, so grade
     * has no effect for those activities.
     */
    private static final ArrayList<TableRow> skateTable = new ArrayList<>();
    static {

        // Roller skating
        //
        //        mph
        skateTable.add(new TableRow( 5.0,   7.0,   7.0,   7.0,   7.0,   7.0));
        skateTable.add(new TableRow(10.0,  12.0,  12.0,  12.0,  12.0,  12.0));
    }

    private static final ArrayList<TableRow> swimTable = new ArrayList<>();
    static {

        // Swimming
        //
        //        mph
        swimTable.add(new TableRow( 1.7,   8.0,   8.0,   8.0,   8.0,   8.0));
        swimTable.add(new TableRow( 2.56, 11.0,  11.0,  11.0,  11.0,  11.0));
    }

    private static final ArrayList<TableRow> downhillSkiTable = new ArrayList<>();
    static {

        // Downhill skiing
        //
        //        mph
        downhillSkiTable.add(new TableRow( 2.0,   5.0,   5.0,   5.0,   5.0,   5.0));
        downhillSkiTable.add(new TableRow( 5.0,   6.0,   6.0,   6.0,   6.0,   6.0));
        downhillSkiTable.add(new TableRow(10.0,   8.0,   8.0,   8.0,   8.0,   8.0));
    }

    private static final ArrayList<TableRow> crossCountrySkiTable = new ArrayList<>();
    static {

        // Cross Country skiing
        //
        //          mph
        crossCountrySkiTable.add(new TableRow(2.5,   7.0, 7.0, 7.0, 7.0, 7.0));
        crossCountrySkiTable.add(new TableRow(4.5,   8.0, 8.0, 8.0, 8.0, 8.0));
        crossCountrySkiTable.add(new TableRow(6.5,   9.0, 9.0, 9.0, 9.0, 9.0));
        crossCountrySkiTable.add(new TableRow(8.0,  14.0, 14.0, 14.0, 14.0, 14.0));
    }

    private static final ArrayList<TableRow> nordicWalkTable = new ArrayList<>();
    static {

        // Nordic walking chart
        //
        //        mph
        nordicWalkTable.add(new TableRow(3.5,   4.8,  4.8,  4.8,  5.8,  6.8));
        nordicWalkTable.add(new TableRow(5.0,   9.5,  9.5,  9.5,  9.5,  9.5));
    }

    private static final ArrayList<TableRow> rowTable = new ArrayList<>();
    static {

        // Rowing chart
        //
        //        mph
        rowTable.add(new TableRow(   2.0,   3.0, 3.0, 3.0, 3.0, 3.0));
        rowTable.add(new TableRow(   4.0,   7.0, 7.0, 7.0, 7.0, 7.0));
        rowTable.add(new TableRow(   6.0,  12.0, 12.0, 12.0, 12.0, 12.0));
    }

    private static double lookupMet(final double speed, final double grade, final ActivityKind activity) {

        double calories = 0.0;

        if (speed > 0.0) {

            ArrayList<TableRow> table = null;

            // Activities with no case here leave table null, so lookupMet returns 0 and
            // caloriesFromDistance gives no calories.
            switch (activity) {

                case Run:
                case Walk:
                case Hike: {

                    table = runTable;
                    break;
                }
                case Cycle: {

                    table = cycleTable;
                    break;
                }
                case MountainCycle: {

                    table = mountainCycleTable;
                    break;
                }
                case Skate : {

                    table = skateTable;
                    break;
                }
                case Swim: {

                    table = swimTable;
                    break;
                }
                case DownhillSki: {

                    table = downhillSkiTable;
                    break;
                }
                case CrossCountrySki: {

                    table = crossCountrySkiTable;
                    break;
                }
                case NordicWalk: {

                    table = nordicWalkTable;
                    break;
                }
                case Row: {

                    table = rowTable;
                    break;
                }
            }

            if (table != null) {

                final double mph = AppUtils.convertSpeed(DistanceUnit.Miles, speed);

                // gradeBucket yields -2..2, so adding 2 gives a column index 0..4; a flat grade
                // lands in the middle column 2.
                final int gradeIndex = gradeBucket(grade) + 2;
                final int rowCount = table.size();
                double met;

                // Speeds at or below the first threshold, or at or above the last, are clamped to
                // those rows instead of extrapolated.
                if (mph <= table.get(0).threshold) {
                    met = table.get(0).values[gradeIndex];
                } else if (mph >= table.get(rowCount - 1).threshold) {
                    met = table.get(rowCount - 1).values[gradeIndex];
                } else {
                    met = 0.0;
                    // Scans backward from the second-to-last row for the last row whose threshold
                    // is at most mph, then interpolates toward the next row. Example in runTable
                    // at column 2: mph 4.25 stops at row 4.0 (value 5.0), t = 0.25 / 0.5 = 0.5,
                    // next value 6.3, so met = 5.0 + 1.3 × 0.5 = 5.65.
                    for (int row = rowCount - 2; row >= 0; row--) {

                        // The row == 0 test ends the scan at the first row; since mph already
                        // exceeds that threshold, the interpolation still holds there.
                        if (mph >= table.get(row).threshold || row == 0) {

                            final double tPercent = (mph - table.get(row).threshold) / (table.get(row + 1).threshold - table.get(row).threshold);
                            // An exact threshold match takes the row's value directly.
                            if (tPercent == 0.0) {
                                met = table.get(row).values[gradeIndex];
                            } else {
                                met = table.get(row).values[gradeIndex] + ((table.get(row + 1).values[gradeIndex] - table.get(row).values[gradeIndex]) * tPercent);
                            }

                            break;
                        }
                    }
                }

                calories = met;
            }
        }

        return(calories);
    }

    // Breaks between the grade buckets.

    private static final double[] gradeBreaks = { -50.0, -25.0, 25.0, 50.0};

    /**
     * Maps a grade to a bucket from -2 to 2 using gradeBreaks on the converted value. Example:
     * grade 0.1 gives 0.1 / 0.3048 × 60 ≈ 19.7, between -25 and 25, so the scan stops at index 1,
     * adds 1 to get 2, and shifts to 0; a value of 30 gives 3, then 1; anything at or below -50
     * gives -2, and anything at or above 50 gives 2.
     */
    static int gradeBucket(final double grade) {

        // Convert metres to feet and per second to per minute.

        int gradeIndex = 0;

        final double percentage = (grade / 0.3048) * 60.0;

        final int bucketCount = gradeBreaks.length;
        if (percentage <= gradeBreaks[0]) {
            gradeIndex = 0;
        } else if (percentage >= gradeBreaks[bucketCount - 1]) {
            gradeIndex = bucketCount;
        } else {
            // Scans the breaks from the second-highest down for the highest break not above the
            // value; adding 1 afterward turns the break index into a bucket index, since bucket 0
            // is reserved for values at or below the first break.
            for (int bucket = bucketCount - 2; bucket >= 0; bucket--) {
                if (percentage >= gradeBreaks[bucket]) {
                    gradeIndex = bucket;
                    break;
                }
            }

            gradeIndex += 1;
        }

        // Shift the result into the range -2..2.

        gradeIndex -= 2;

        return(gradeIndex);
    }
}
