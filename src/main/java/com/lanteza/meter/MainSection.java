/*
 * Enumerates the app's main sections, each with a fixed integer code, and maps a code back to its
 * section through a SparseArray built once.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MainSection {
    Stopwatch(0),
    Map(1),
    Calendar(2),
    History(3),
    Graphs(4),
    Settings(5),
    Register(6),
    Help(7),
    Support(8),
    About(9),
    Announcements(10),
    RemoteControl(11),
    More(12),
    Twitter(13),
    Facebook(14),
    EmailUpdates(15),
    Competitors(16),
    Dailymile(17),
    Activities(18),
    ZoneSets(19),
    Plans(20),
    Routes(21),
    Sensors(22),
    Backup(24),
    Upgrade(25),
    Store(26),
    Pedometer(27),
    Strava(28),
    MyFitnessPal(29),
    AppleWatch(30),
    Friends(31),
    Test(32),
    Limit(33),
    Unknown(-1);

    private static final SparseArray byCode = new SparseArray();
    private final int code;

    static {
        for (MainSection type : EnumSet.allOf(MainSection.class)) {
            // Only the first constant with a given code is stored, so a duplicate code cannot
            // replace an earlier entry.
            if (byCode.get(type.getCode()) == null) {
                byCode.put(type.getCode(), type);
            }
        }
    }

    private MainSection(int code) {
        this.code = code;
    }

    static MainSection fromCode(int code) {
        // A code with no constant gives null, e.g. 23; -1 returns Unknown.
        return (MainSection) byCode.get(code);
    }

    int getCode() {
        return code;
    }
}
