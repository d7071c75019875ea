/*
 * Merges one numeric field from every sample of each of a run's data sources that exists into a
 * sorted array of distinct rounded integers. The constructor reads each source, rounds each value
 * into a temporary set that removes duplicates, copies the set into an int array, sorts the array
 * and drops the set. indexAtOrAbove then scans that array linearly.
 */
package com.lanteza.meter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class SampleIndexSet {

    private final int[] indices;
    private Set values = new HashSet();

    SampleIndexSet(int index) {
        TrackPoints track = TrackPoints.forIndex(index);
        int i;
        int count;
        RunStatsSnapshot[] snapshotSamples;
        if (track != null) {
            count = track.getData().getSize();
            snapshotSamples = track.getData().getSamples();
            for (i = 0; i < count; i++) {
                // Each source is optional; a null one is skipped and the others still contribute.
                addValue(snapshotSamples[i].timeOffset);
            }
        }

        StatsSeries altitudeSeries = StatsSeries.fromIndex(index);
        if (altitudeSeries != null) {
            count = altitudeSeries.getData().getCount();
            AltitudeSample[] altitudeSamples = altitudeSeries.getData().getSamples();
            for (i = 0; i < count; i++) {
                addValue(altitudeSamples[i].timeOffset);
            }
        }

        CadenceRepo cadence = CadenceRepo.forRunOrNull(index);
        if (cadence != null) {
            count = cadence.getHeartRateData().getSampleCount();
            SampleRecord[] cadenceSamples = cadence.getHeartRateData().getSamples();
            for (i = 0; i < count; i++) {
                addValue(cadenceSamples[i].minX);
            }
        }

        CompactRunData run = CompactRunData.create(index);
        if (run != null) {
            count = run.getRawRun().getCount();
            RunSummary[] steps = run.getRawRun().getSamples();
            for (i = 0; i < count; i++) {
                addValue(steps[i].timeSeconds);
            }
        }

        RunLapData lapData = RunLapData.forRunOrNull(index);
        if (lapData != null) {
            count = lapData.getLapSet().getValidCount();
            ElevationSample[] lapSamples = lapData.getLapSet().getSamples();
            for (i = 0; i < count; i++) {
                addValue(lapSamples[i].time);
            }
        }

        AltitudeGraphBase altitudeGraphData = AltitudeGraphBase.forRun(index);
        if (altitudeGraphData != null) {
            count = altitudeGraphData.getSeries().getCount();
            LabelBounds[] graphSamples = altitudeGraphData.getSeries().getSamples();
            for (i = 0; i < count; i++) {
                addValue(graphSamples[i].left);
            }
        }

        // The set's iteration order is arbitrary, so the copy is sorted afterwards.
        indices = new int[values.size()];
        i = 0;
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            indices[i] = ((Integer) iterator.next()).intValue();
            i++;
        }
        Arrays.sort(indices);
        // The set is needed only during construction; addValue must not be called after this
        // point.
        values = null;
    }

    private void addValue(double value) {
        // Rounds to the nearest integer, so 12.5 becomes 13 while 11.6 and 12.4 both become 12 and
        // merge.
        values.add(Integer.valueOf((int) Math.round(value)));
    }

    int[] getIndices() {
        return indices;
    }

    /**
     * Returns the position, not the value, of the first entry not below sample, or -1 when every
     * entry is smaller or the array is empty; for {0, 5, 9} and 4.2 it returns 1.
     */
    int indexAtOrAbove(double sample) {
        int count;
        if (indices != null) {
            count = indices.length;
        } else {
            count = 0;
        }
        for (int i = 0; i < count; i++) {
            if (indices[i] >= sample) {
                return i;
            }
        }
        return -1;
    }

    boolean hasMultiple() {
        return indices != null && indices.length > 1;
    }
}
