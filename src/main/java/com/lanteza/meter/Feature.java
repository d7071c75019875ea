/*
 * Lists app features, each with a fixed integer code. Codes are mapped back to constants through a
 * SparseArray that is filled once when the enum class initializes. fromValue returns null for any
 * code no constant carries.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Feature {

    None(0),
    Pro(1),
    Activities(2),
    Announcements(3),
    Voices(4),
    MusicPlayer(5),
    RemoteControl(6),
    Sensors(7),
    Bikes(8),
    Shoes(9),
    StopDetection(10),
    WorkoutExplorer(11),
    Export(12),
    Plans(13),
    CalendarSync(14),
    Share(15),
    Facebook(16),
    Twitter(17),
    Dailymile(18),
    EmailUpdates(19),
    Strava(20),
    MyFitnessPal(21),
    Backup(22),
    Intervals(23),
    Lap(24),
    Targets(25),
    Zones(26),
    Competitors(27),
    Done(28),
    Support(29),
    GoogleMaps(30),
    MapHeading(31),
    Weather(32),
    Dashboards(33),
    KeyDashboard(34),
    UnlimitedVoices(35),
    Rflkt(36),
    Elite(37),
    Casio(38),
    Pedometer(39),
    SetupWelcomeFree(40),
    SetupWelcomeElite(41),
    SetupBuyElite(42),
    Notify(43),
    Today(44),
    Health(45),
    BarometricAltimeter(46),
    AppleWatch(47),
    Siri(48),
    Friends(49),
    TrimRun(50),
    ElevationLookup(51),
    News(52),
    Store(53),
    Help(54),
    Gauges(55);

    private final int value;
    /**
     * Keyed by code. It is filled in the static block, which runs after all constants are
     * constructed.
     */
    private static final SparseArray BY_VALUE = new SparseArray();

    static {
        for (final Feature feature : EnumSet.allOf(Feature.class)) {
            // If two constants ever shared a code, the first in declaration order would win. The
            // codes 0 to 55 are currently distinct, so each constant maps to itself.
            if (BY_VALUE.get(feature.getValue()) == null) {
                BY_VALUE.put(feature.getValue(), feature);
            }
        }
    }

    Feature(int value) {
        this.value = value;
    }

    static Feature fromValue(int code) {
        // Returns null for unmapped codes such as -1 or 56, so callers must check the result.
        return (Feature)BY_VALUE.get(code);
    }

    int getValue() {
        return this.value;
    }
}
