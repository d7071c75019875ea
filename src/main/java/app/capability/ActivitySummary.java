package app.capability;

import app.time.DateValue;

/**
 * An activity that a device recorded, known by its start time.
 */
public interface ActivitySummary {

    DateValue getStartTime();
}
