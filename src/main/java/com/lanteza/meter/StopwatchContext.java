package com.lanteza.meter;

/**
 * The moment a stat's live text is taken for: the run, its recording state and the time. A stat
 * formats its metric for this moment.
 */
final class StopwatchContext {
    final int runId;
    final RecordingState state;
    final Timestamp time;

    private StopwatchContext(int runId, RecordingState state, Timestamp time) {
        this.runId = runId;
        this.state = state;
        this.time = time;
    }

    static StopwatchContext current() {
        return new StopwatchContext(RunModel.getRunId(), RunModel.getState(), Timestamp.now());
    }
}
