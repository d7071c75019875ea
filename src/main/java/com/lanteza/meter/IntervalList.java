package com.lanteza.meter;

import java.util.ArrayList;

/**
 * A run's intervals and laps, one item per runInterval row, or its splits by distance. A distance
 * range keeps only the items that end inside it.
 */
class IntervalList {
    private final ArrayList<IntervalItem> items = new ArrayList<>();
    private int runId = -1;
    private boolean filtered;

    IntervalList() {
    }

    static IntervalList load(int runId) {
        IntervalList list = new IntervalList();
        list.load(runId, -1.0, -1.0, false);
        return list;
    }

    static IntervalList forRun(int runId) {
        return load(runId);
    }

    static IntervalList loadIntervals(int runId) {
        return load(runId);
    }

    /**
     * The run's splits at its activity's split distance.
     */
    static IntervalList loadSplits(int runId) {
        IntervalList list = new IntervalList();
        list.runId = runId;
        double splitLength = ActivityStore.getActivity(runId).getSplitDistance();
        double[] times = splitTimes(runId, splitLength);
        double previous = startOf(runId);
        for (int i = 0; i < times.length; i++) {
            IntervalItem item = IntervalItem.forWindow(runId, i, previous, times[i], i * splitLength);
            item.setTrigger(MeasureKind.Distance);
            list.items.add(item);
            previous = times[i];
        }
        return list;
    }

    static IntervalList splitsForRun(int runId) {
        return loadSplits(runId);
    }

    /**
     * Seconds from the run's start at which its kept part begins: the trim's start, else 0.
     */
    static double startOf(int runId) {
        return ActivityStore.getKeptStart(runId);
    }

    /**
     * The run's track: its location rows, or its packed track once the run is compacted. The
     * cached copy when the track cache is set up, else one loaded for the call; null without
     * locations.
     */
    static CadenceSensorCheck trackOf(int runId) {
        CadenceSensorCheck track = CadenceSensorCheck.getCompact(runId);
        return track != null ? track : CadenceSensorCheck.loadRunLight(runId);
    }

    /**
     * The times from the start at which each split ends, the last one at the run's end. A trimmed
     * run's splits measure its kept part, from startOf. None when the split length is not positive.
     */
    static double[] splitTimes(int runId, double splitLength) {
        ArrayList<Double> ends = new ArrayList<>();
        if (splitLength > 0.0) {
            double begin = startOf(runId);
            double covered = 0.0;
            double lastTime = 0.0;
            double next = splitLength;
            CadenceSensorCheck track = trackOf(runId);
            RunStatsSnapshot[] samples = track != null ? track.getSamples() : new RunStatsSnapshot[0];
            for (int i = 0, n = track != null ? track.getSize() : 0; i < n; i++) {
                double time = samples[i].timeOffset;
                // Of a step that crosses the kept part's start only its share after it counts,
                // as IntervalItem.forWindow counts it.
                double from = Math.max(lastTime, begin);
                double step = time > from ? samples[i].distanceDelta * (time - from) / (time - lastTime) : 0.0;
                // The boundary falls inside this step: its time is interpolated along the step.
                while (step > 0.0 && covered + step >= next) {
                    ends.add(from + (time - from) * (next - covered) / step);
                    next += splitLength;
                }
                covered += step;
                lastTime = time;
            }
            // The run under way has no stored time until it stops: its last split runs to the clock.
            ActivityStore run = ActivityStore.loadRun(runId);
            double end = runId == RunModel.getRunId() && RunModel.getState() == RecordingState.Running ? RunModel.getTotalTime()
                    : run != null ? begin + run.getTime() : lastTime;
            if (ends.isEmpty() || end > ends.get(ends.size() - 1)) {
                ends.add(end);
            }
        }
        double[] times = new double[ends.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = ends.get(i);
        }
        return times;
    }

    /**
     * Reads the rows of the run that lie in its kept part, each cut to it. An imported lap that
     * the trim keeps whole reads the figures that it stores of its own; a recorded row of the run
     * under way the run model's distance, as it counted it, and of a finished run the track's over
     * the window that it reads its time and fastest over. With a range, only the items whose end
     * lies past startDistance and up to endDistance, measured from the run's start or with
     * sinceStart from the first item kept.
     */
    void load(int runId, double startDistance, double endDistance, boolean sinceStart) {
        this.runId = runId;
        items.clear();
        filtered = startDistance >= 0.0 || endDistance >= 0.0;
        double begin = startOf(runId);
        double limit = ActivityStore.getKeptEnd(runId);
        // A query sends its arguments as text, so the flag is cast to be compared as a number.
        SQLStatement stmt = new SQLStatement("SELECT intervalTypeID, timeOffset, intervalNameID, intervalNameStr, importRunTime, "
                + "importStoppedTime, CASE WHEN CAST(? AS INTEGER)=1 AND distanceDelta>0 THEN distanceDelta ELSE importDistance END, importAscent, "
                + "importDescent, importCalories, importMaxSpeed, importAvgHeartRate, "
                + "importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, "
                + "importAvgStepCadence, importMaxStepCadence, importSteps FROM runInterval WHERE runID=? ORDER BY sequenceID");
        stmt.bindInt(IntervalItem.isUnderWay(runId) ? 1 : 0);
        stmt.bindInt(runId);
        double previousOffset = 0.0;
        double covered = 0.0;
        double base = -1.0;
        int index = 0;
        while (stmt.step()) {
            MeasureKind kind = MeasureKind.fromId(stmt.columnInt());
            double offset = stmt.columnDouble();
            WorkoutStepType type = WorkoutStepType.fromCode(stmt.columnInt());
            String custom = stmt.columnString();
            double from = Math.max(previousOffset, begin);
            double to = limit >= 0.0 ? Math.min(offset, limit) : offset;
            IntervalItem item = IntervalItem.forWindow(runId, index, from, to, covered);
            // An imported lap that the trim cuts reads its kept part as a recorded one does.
            if (from <= previousOffset && to >= offset) {
                item.applyImported(stmt.columnDouble(), stmt.columnDouble(), stmt.columnDouble(), stmt.columnDouble(), stmt.columnDouble(),
                        stmt.columnDouble(), stmt.columnDouble(), stmt.columnInt(), stmt.columnInt(), stmt.columnInt(), stmt.columnInt(),
                        stmt.columnInt(), stmt.columnInt(), stmt.columnInt(), stmt.columnInt(), stmt.columnInt(), stmt.columnInt());
            }
            item.setName(custom != null && !custom.isEmpty() ? custom : type != null && type != WorkoutStepType.None
                    ? Interval.getKindName(type) : null);
            item.setTrigger(kind);
            item.setHidden(kind == MeasureKind.Extra);
            covered += item.getDistance();
            previousOffset = item.getTimeOffset();
            double end = covered;
            if (sinceStart && base < 0.0 && (startDistance < 0.0 || end > startDistance)) {
                base = end - item.getDistance();
            }
            double measured = sinceStart && base >= 0.0 ? end - base : end;
            if (to > from && (startDistance < 0.0 || end > startDistance) && (endDistance < 0.0 || measured <= endDistance)) {
                items.add(item);
            }
            index++;
        }
        stmt.close();
    }

    boolean isFiltered() {
        return filtered;
    }

    /**
     * The whole run as one item, for a list that shows a row when it has none.
     */
    IntervalItem getPlaceholderItem() {
        ActivityStore run = ActivityStore.loadRun(runId);
        double begin = startOf(runId);
        IntervalItem item = IntervalItem.forWindow(runId, 0, begin, begin + (run != null ? run.getTime() : 0.0), 0.0);
        item.setName(ActivityStore.getActivity(runId).getName());
        return item;
    }

    int getItemCount() {
        return items.size();
    }

    IntervalItem getItem(int row) {
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    IntervalItem get(int row) {
        return getItem(row);
    }

    IntervalItem getFirst() {
        return getItem(0);
    }

    int size() {
        return getItemCount();
    }

    int count() {
        return getItemCount();
    }
}
