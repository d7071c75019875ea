/*
 * Holds four display choices, each defaulting to its None or Off constant. The copy constructor
 * copies all four fields from another instance, and passing null to it throws
 * NullPointerException.
 */
package com.lanteza.meter;

final class DisplaySettings {

    GraphType graphType = GraphType.None;

    ReminderInterval reminderInterval = ReminderInterval.Off;

    ReminderInterval secondaryReminder = ReminderInterval.Off;

    DistanceInterval distanceInterval = DistanceInterval.Off;

    DisplaySettings() {
    }

    DisplaySettings(DisplaySettings displaySettings) {
        this();
        graphType = displaySettings.graphType;
        reminderInterval = displaySettings.reminderInterval;
        secondaryReminder = displaySettings.secondaryReminder;
        distanceInterval = displaySettings.distanceInterval;
    }

}
