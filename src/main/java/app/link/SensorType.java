/*
 * Lists sensor kinds with codes 1 through 21 and, when the enum loads, builds a table from each
 * code to its constant.
 */
package app.link;

import android.util.SparseArray;

public enum SensorType
{
    BIKE_POWER(1),
    BIKE_SPEED(2),
    BIKE_CADENCE(3),
    BIKE_SPEED_CADENCE(4),
    FOOTPOD(5),
    HEARTRATE(6),
    DISPLAY(7),
    GPS(8),
    ELEMNT(9),
    BAROM(10),
    TEMP(11),
    ACCEL(12),
    ANCS(13),
    FITNESS_EQUIP(14),
    MUSCLE_OXYGEN(15),
    GEAR_SELECTION(16),
    DFU(17),
    TYRE_PRESSURE(18),
    HEADWIND(19),
    BIKE_RADAR(20),
    LEV(21);

    public static final SensorType[] all = values();

    private final static SparseArray byCode;
    static {
        byCode = new SparseArray();
        for(SensorType sensor : all) {
            // A repeated code throws during class initialization, so the enum fails to load and
            // every later use of SensorType fails; each code must stay unique when constants are
            // added.
            if(byCode.indexOfKey(sensor.code) >= 0) {
                throw new AssertionError("Non unique code " + sensor.code);
            }
            byCode.put(sensor.code, sensor);
        }
    }

    private final int code;

    SensorType(int code) {

        this.code = code;
    }
}
