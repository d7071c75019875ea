/*
 * Maps integer service codes to WorkoutService by linear scan over VALUES, returning null for any
 * unlisted code. The codes are sparse, with gaps such as 1, 5 to 8 and 34. Declaration order does
 * not follow code order, so VALUES is not sorted by code.
 */
package app.status;

/**
 * Contains enum values for supported workout services.
 */
public enum WorkoutService {

    BESTBIKESPLIT(16),
    CYCLINGANALYTICS(22),
    DROPBOX(15),
    KOMOOT(18),
    MAPMYFITNESS2(3),
    MAPMYTRACKS(26),
    POWERTRAXX(23),
    RIDEWITHGPS(9),
    SPORTTRACKS(17),
    STRAVA(0),
    WAHOOCLOUD(20),
    TODAYSPLAN(10),
    TRAININGPEAKS2(14),
    TWOPEAK(25),
    WEB4TRAINER(24),
    XERT(27),
    FINALSURGE(28),
    SINGLETRACKS(29),
    PIONEERCYCLOSPHERE(30),
    MTBPROJECT(31),
    TRAINERROAD(35),
    SPECIALIZED(36),
    RELIVE(37),
    MYFITNESSPAL(4),
    RUNKEEPER(2),
    TWITTER(32),
    GOOGLEFIT(33),
    TODAYSPLANWORLDTOUR(39);

    public final static WorkoutService[] VALUES = WorkoutService.values();

    public static WorkoutService fromCode(int code) {
        for (WorkoutService element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    private final byte code;

    WorkoutService(int code) {
        // Narrowing to a byte keeps the value only for codes from -128 to 127. Every listed code,
        // up to 39, lies in that range.
        this.code = (byte) code;
    }
}
