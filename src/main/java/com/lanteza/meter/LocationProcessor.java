package com.lanteza.meter;

/**
 * One stage of the location chain that LocationProcessorManager feeds. A processor is active from
 * onStart to onStop, and knows the run and the time it started for that span.
 */
abstract class LocationProcessor
{
    private int runId = -1;
    private Timestamp startTime;

    int getRunId()
    {
        return runId;
    }

    Timestamp getStartTime()
    {
        return startTime;
    }

    boolean isActive()
    {
        return runId != -1;
    }

    void onStart(int runId, Timestamp startTime, Timestamp resumeTime, Timestamp lastTime, double distance)
    {
        this.runId = runId;
        this.startTime = startTime;
    }

    void onStop(Timestamp stopTime)
    {
        runId = -1;
        startTime = null;
    }

    void onLocation(CoordinateConverter location, RecordingState state)
    {
    }

    void reset()
    {
        runId = -1;
        startTime = null;
    }

    /**
     * Drops what the processor subscribed to; the manager calls it when it lets its processors go.
     */
    void unregister()
    {
    }

    /**
     * A location older than the last one reaches only processors that answer true.
     */
    boolean acceptsOlderLocations()
    {
        return false;
    }
}
