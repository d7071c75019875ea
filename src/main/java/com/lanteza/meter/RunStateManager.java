package com.lanteza.meter;

/**
 * RunStateManager manages the desired recording state, which is also related to the meter state.
 */
final class RunStateManager
{
    /**
     * A new manager starts Ready in both states, stamped with its creation time.
     */
    private StopwatchState meterState = StopwatchState.Ready;
    private RecordingState runState = RecordingState.Ready;
    private Timestamp timestamp = Timestamp.now();

    private void notifyRunStateChanged()
    {
        NotificationCenter.publish("RunStateChangedNotification");
    }

    //region State

    /**
     * Set the meter state. This does not set the run state. If setting a run state, then
     * instead call setRunState, which both relates the run state and meter state, and logs them.
     * @param state The target state
     * @param time The current time
     */
    void setMeterState(StopwatchState state, Timestamp time)
    {
        // Neither persists nor publishes a notification.
        meterState = state;
        timestamp = time;
    }

    /**
     * Update the run state and log to DB.
     * @param newState The target state
     * @param time The time used for the run state change
     */
    void setRunState(RecordingState newState, Timestamp time)
    {
        updateRunState(newState, time, true);
    }

    /**
     * Update the run state and log to DB. If a timestamp is given, then
     * the run state change is logged.
     * @param newState The target state
     * @param time The time used for the run state change
     */
    void updateRunState(RecordingState newState, Timestamp time, boolean queueDB)
    {
        // Review and Ready are persisted and notified below but never added to the runState log.
        runState = newState;

        // Keep meter and run states in sync.
        if (runState == RecordingState.Ready) meterState = StopwatchState.Ready;
        else if (runState == RecordingState.Running) meterState = StopwatchState.Running;
        else if (runState == RecordingState.Stopped) meterState = StopwatchState.Stopped;
        else if (runState == RecordingState.Review) meterState = StopwatchState.Review;

        timestamp = time;

        // If both the run state and meter state were just set (that is, state has been saved with
        // timestamp), then log the run state change.
        if (timestamp != null && !RunModel.isDemoRun())
        {
            if (runState == RecordingState.Running || runState == RecordingState.Stopped)
            {
                // The sequence ID should only be changed when a new entry is being inserted.
                // Check what the current max sequence ID is and use it.
                int nextSeqID = -1;
                boolean foundPrevStop = false;
                int currentRunID = RunModel.getRunId();
                // No log row is written for an invalid run id.
                if (ActivityStore.isValidRun(currentRunID))
                {
                    SQLStatement stmt = SQLStatement.getCachedStatement("SELECT sequenceID, timeOffset, runState, steps FROM runState WHERE runID=? ORDER BY sequenceID DESC");
                    stmt.bindInt(currentRunID);

                    while (stmt.step())
                    {
                        int rowId = stmt.columnInt();
                        double startTime = stmt.columnDouble();
                        RecordingState runState = RecordingState.fromCode(stmt.columnInt());
                        int steps = stmt.columnInt();

                        if (nextSeqID < 0)
                        {
                            // The first row has the highest sequence ID
                            nextSeqID = rowId + 1;
                        }

                        if (! foundPrevStop)
                        {
                            if (runState != RecordingState.Running)
                            {
                                if (runState == RecordingState.Stopped)
                                {
                                    foundPrevStop = true;
                                }
                            }
                        }
                    }
                    stmt.deactivate();

                    if (nextSeqID < 0) nextSeqID = 0;

                    Timestamp runStart = RunModel.getStartTime();
                    double offsetInSeconds = 0;
                    if (runStart != null)
                    {
                        // Offset in seconds from the run start; 0 when there is no run start.
                        offsetInSeconds = timestamp.secondsSince(runStart);
                    }

                    stmt = SQLStatement.getCachedStatement("INSERT INTO runState(runID, sequenceID, timeOffset, runState, steps) VALUES(?, ?, ?, ?, 0)");
                    stmt.bindInt(currentRunID);
                    stmt.bindInt(nextSeqID);
                    stmt.bindDouble(offsetInSeconds);
                    // The loop's local runState is out of scope here, so this binds the new state
                    // in the field.
                    stmt.bindInt(runState.getCode());
                    stmt.stepWithRetry(queueDB);
                    stmt.deactivate();
                }
            }
        }

        // Always runs, whether or not a log row was written, and before listeners are notified.
        persistRunState(runState, queueDB);
		
        notifyRunStateChanged();
    }

    /**
     * Set the run state without logging the state change.
     * @param state The state to set
     */
    void setRunStateOnly(RecordingState state)
    {
        // Leaves the meter state, the database and listeners untouched.
        runState = state;
    }

    StopwatchState getMeterState()
    {
        return meterState;
    }

    RecordingState getRunState()
    {
        return runState;
    }

    //endregion

    //region Save/Restore

    void saveRunState(RecordingState state)
    {
        // Always queued.
        persistRunState(state, true);
    }

    /**
     * Set the run state in the meter table.
     * @param state Current state
     * @param queueDB Whether to queue the update or immediately persist it.
     */
    void persistRunState(RecordingState state, boolean queueDB)
    {
        // A demo run is always saved as Ready.
        if (RunModel.isDemoRun())
        {
            state = RecordingState.Ready;
        }

        // Ready stores -1 as the current run; other states store the live run id.
        int currentRunId = -1;
        if (state != RecordingState.Ready)
        {
            currentRunId = RunModel.getRunId();
        }

        // The meter table keeps a single row with key 1.
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE meter SET runState=?, currentRunID=? WHERE key=1");
        stmt.bindInt(state.getCode());
        stmt.bindInt(currentRunId);
        stmt.stepWithRetry(queueDB);
        stmt.deactivate();
    }

    //endregion
}
