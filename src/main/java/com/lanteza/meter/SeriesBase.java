package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/**
 * One series of a run: rows in time order, read through the row accessors that a subclass
 * overrides. Values at any time or distance are interpolated between the rows around it. For
 * drawing it offers bounds, points, and per point whether it is valid and whether the line breaks
 * there.
 */
abstract class SeriesBase {

    /**
     * Where a key falls among the rows: exactly on a row, or between a lower and an upper row.
     */
    static final class Range {
        private final int exactIndex;
        private final int lowerIndex;
        private final int upperIndex;

        Range(int exactIndex, int lowerIndex, int upperIndex) {
            this.exactIndex = exactIndex;
            this.lowerIndex = lowerIndex;
            this.upperIndex = upperIndex;
        }

        /**
         * -1 when the key lies between two rows.
         */
        int getExactIndex() {
            return exactIndex;
        }

        int getLowerIndex() {
            return lowerIndex;
        }

        int getUpperIndex() {
            return upperIndex;
        }
    }

    /**
     * Reads one key per row; the keys ascend with the index.
     */
    interface KeyReader {
        double keyAt(int index);
    }

    private final int id;
    private DistanceUnit units = DistanceUnit.None;
    private boolean convertUnits;

    SeriesBase(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    // region Units

    /**
     * From here on the unit-bearing rows are converted to units, and energy to kilojoules unless
     * calories are shown.
     */
    void setUnits(DistanceUnit units) {
        this.units = units;
        convertUnits = true;
    }

    DistanceUnit getUnits() {
        return units;
    }

    DistanceUnit getUnit() {
        return units;
    }

    DistanceUnit getUnitSystem() {
        return units;
    }

    boolean convertsUnits() {
        return convertUnits;
    }

    boolean needsConversion() {
        return convertUnits;
    }

    boolean needsUnitConversion() {
        return convertUnits;
    }

    // endregion

    // region Rows

    int size() {
        return 0;
    }

    /**
     * Seconds from the start of the run; the key of the time lookups.
     */
    double getTime(int index) {
        return 0.0;
    }

    /**
     * The key of findRange, for series whose rows are keyed by something else than time.
     */
    double valueAt(int index) {
        return getTime(index);
    }

    double getDistance(int index) {
        return 0.0;
    }

    double getSpeed(int index) {
        return 0.0;
    }

    double getAltitude(int index) {
        return 0.0;
    }

    double getAscent(int index) {
        return 0.0;
    }

    double getDescent(int index) {
        return 0.0;
    }

    double getGrade(int index) {
        return 0.0;
    }

    double getCalories(int index) {
        return 0.0;
    }

    int getHeartRate(int index) {
        return 0;
    }

    double getCadence(int index) {
        return 0.0;
    }

    int getStepCount(int index) {
        return 0;
    }

    int getStepCadence(int index) {
        return 0;
    }

    double getPower(int index) {
        return 0.0;
    }

    double getTemperature(int index) {
        return 0.0;
    }

    /**
     * Left share of the power in percent, -1 where not measured.
     */
    int getPowerBalance(int index) {
        return -1;
    }

    LatLng getLatLng(int index) {
        return null;
    }

    LatLng getLatLngAt(int index) {
        return getLatLng(index);
    }

    // endregion

    // region Lookups

    /**
     * Binary search over the ascending keys. A key below the first row gives lower -1, above the
     * last row upper size().
     */
    static Range findRange(double key, int count, KeyReader reader) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            double value = reader.keyAt(mid);
            if (value < key) {
                low = mid + 1;
            } else if (value > key) {
                high = mid - 1;
            } else {
                return new Range(mid, mid, mid);
            }
        }
        return new Range(-1, high, low);
    }

    Range findRange(double key) {
        return findRange(key, size(), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return valueAt(index);
            }
        });
    }

    private Range findTime(double time) {
        return findRange(time, size(), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getTime(index);
            }
        });
    }

    private Range findDistance(double distance) {
        return findRange(distance, size(), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDistance(index);
            }
        });
    }

    /**
     * Linear between the rows around the key, held at the first and last row outside them.
     * Example: rows (10 s, 100 m) and (20 s, 160 m) give 130 m at 15 s.
     */
    private double interpolate(Range range, KeyReader key, KeyReader value, double at) {
        int count = size();
        if (range.getExactIndex() > -1) {
            return value.keyAt(range.getExactIndex());
        }
        if (range.getLowerIndex() < 0) {
            return value.keyAt(0);
        }
        if (range.getUpperIndex() >= count) {
            return value.keyAt(count - 1);
        }
        int lower = range.getLowerIndex();
        int upper = range.getUpperIndex();
        double span = key.keyAt(upper) - key.keyAt(lower);
        double ratio = span > 0.0 ? (at - key.keyAt(lower)) / span : 0.0;
        return value.keyAt(lower) + (value.keyAt(upper) - value.keyAt(lower)) * ratio;
    }

    private double atTime(double time, KeyReader value) {
        if (size() == 0) {
            return 0.0;
        }
        return interpolate(findTime(time), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getTime(index);
            }
        }, value, time);
    }

    private double atDistance(double distance, KeyReader value) {
        if (size() == 0) {
            return 0.0;
        }
        return interpolate(findDistance(distance), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDistance(index);
            }
        }, value, distance);
    }

    /**
     * The row at or before the time, or -1 when the series is empty or the time lies outside its
     * rows.
     */
    private int rowAt(double time) {
        int count = size();
        if (count == 0 || time < getTime(0) || time > getTime(count - 1)) {
            return -1;
        }
        Range range = findTime(time);
        return range.getExactIndex() > -1 ? range.getExactIndex() : range.getLowerIndex();
    }

    double distanceAt(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDistance(index);
            }
        });
    }

    double valueAt(double time) {
        return distanceAt(time);
    }

    double distanceAtTime(double time) {
        return distanceAt(time);
    }

    double timeAtDistance(double distance) {
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getTime(index);
            }
        });
    }

    /**
     * Null outside the rows.
     */
    Double speedAt(double time) {
        if (rowAt(time) < 0) {
            return null;
        }
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getSpeed(index);
            }
        });
    }

    Double optionalValueAt(double time) {
        return speedAt(time);
    }

    /**
     * Speed at a distance, null outside the rows.
     */
    Double rateAt(double distance) {
        int count = size();
        if (count == 0 || distance < getDistance(0) || distance > getDistance(count - 1)) {
            return null;
        }
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getSpeed(index);
            }
        });
    }

    double calorieAt(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getCalories(index);
            }
        });
    }

    double altitudeAtIndex(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getAltitude(index);
            }
        });
    }

    double ascentAtIndex(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getAscent(index);
            }
        });
    }

    double descentAtIndex(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDescent(index);
            }
        });
    }

    double gradeAtIndex(double time) {
        return atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getGrade(index);
            }
        });
    }

    double gradeAt(double time) {
        return gradeAtIndex(time);
    }

    double altitudeByValue(double distance) {
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getAltitude(index);
            }
        });
    }

    double ascentByValue(double distance) {
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getAscent(index);
            }
        });
    }

    double descentByValue(double distance) {
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDescent(index);
            }
        });
    }

    double gradeByValue(double distance) {
        return atDistance(distance, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getGrade(index);
            }
        });
    }

    double altitudeAtDistance(double distance) {
        return altitudeByValue(distance);
    }

    double ascentAtDistance(double distance) {
        return ascentByValue(distance);
    }

    double descentAtDistance(double distance) {
        return descentByValue(distance);
    }

    double gradeAtDistance(double distance) {
        return gradeByValue(distance);
    }

    /**
     * Sensor values hold from their row until the next one; null outside the rows.
     */
    Integer heartRateAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf(getHeartRate(row));
    }

    /**
     * The heart rate at the time; without interpolate it is the row at or before the time.
     */
    Integer valueAt(double time, boolean interpolate) {
        if (!interpolate || rowAt(time) < 0) {
            return heartRateAt(time);
        }
        return Integer.valueOf((int) Math.round(atTime(time, new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getHeartRate(index);
            }
        })));
    }

    Integer cadenceAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf((int) Math.round(getCadence(row)));
    }

    Integer cycleCadenceAt(double time) {
        return cadenceAt(time);
    }

    Integer powerAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf((int) Math.round(getPower(row)));
    }

    Integer powerBalanceAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf(getPowerBalance(row));
    }

    Integer stepCountAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf(getStepCount(row));
    }

    Integer runCadenceAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Integer.valueOf(getStepCadence(row));
    }

    Integer stepCadenceAt(double time) {
        return runCadenceAt(time);
    }

    Double temperatureAt(double time) {
        int row = rowAt(time);
        return row < 0 ? null : Double.valueOf(getTemperature(row));
    }

    /**
     * Null outside the rows or where a row has no position.
     */
    LatLng latLngAt(double time) {
        int row = rowAt(time);
        if (row < 0) {
            return null;
        }
        LatLng from = getLatLng(row);
        if (from == null || row + 1 >= size()) {
            return from;
        }
        LatLng to = getLatLng(row + 1);
        double span = getTime(row + 1) - getTime(row);
        if (to == null || span <= 0.0) {
            return from;
        }
        double ratio = (time - getTime(row)) / span;
        return new LatLng(from.latitude + (to.latitude - from.latitude) * ratio, from.longitude + (to.longitude - from.longitude) * ratio);
    }

    // endregion

    // region Display

    FloatRect getBounds() {
        return FloatRect.empty();
    }

    FloatPoint getPoint(int index) {
        return FloatPoint.zero();
    }

    boolean isValidAt(int index) {
        return true;
    }

    /**
     * The line drawn through the points ends before a break; the point itself may start the next
     * one.
     */
    boolean isBreakAt(int index) {
        return false;
    }

    // endregion
}
