/*
 * Holds a list of run summaries, each covering positions from index to lastIndex, and works over
 * them with the ordering a subclass provides through compare. mergeDuplicates folds neighbouring
 * summaries that compare equal, adding totals and keeping extremes; assignLocations and
 * assignNames fill in each summary's status and name from lookups; getEndIndex, getNextIndex and
 * findRun locate summaries by their index range. RunSummary is the mutable record these methods
 * read and write.
 */
package com.lanteza.meter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * compareRuns defines the equality that mergeDuplicates relies on.
 */
abstract class RunListBase implements Comparator
{

    final Collator collator = AppUtils.getCollator();
    final ArrayList<RunSummary> runs = new ArrayList<>();

    void assignLocations()
    {
        SensorDataMap locations = new SensorDataMap();
        RunSummary run;
        // The update clause runs after the body, so each run is fetched before its sortOrder and
        // trackId are loaded.
        for (Iterator iterator = runs.iterator(); iterator.hasNext(); locations.load(run.sortOrder, run.trackId))
            run = (RunSummary)iterator.next();

        // Lookups start only after every run has been loaded into the map.
        for (Iterator iterator1 = runs.iterator(); iterator1.hasNext();)
        {
            RunSummary entry = (RunSummary)iterator1.next();
            entry.status = locations.valueFor(entry.sortOrder);
        }

    }

    void assignNames()
    {
        for (Iterator iterator = runs.iterator(); iterator.hasNext();)
        {
            RunSummary run = (RunSummary)iterator.next();
            String sessionName = RouteStore.getRouteName(run.trackId);
            if (sessionName == null)
                sessionName = "";
            run.name = sessionName;
        }

    }

    /**
     * The order of two runs, as the list's compare gives it.
     */
    public int compareRuns(RunSummary item, RunSummary other)
    {
        return compare(item, other);
    }

    /**
     * Searches from the end for the last summary whose index equals activeIndex and returns one
     * past its lastIndex; e.g. a match with lastIndex 9 gives 10, and no match gives 0.
     */
    int getEndIndex(int activeIndex)
    {
        int limit = runs.size();
        if (limit > 0)
        {
            do
            {
                limit--;
                if (limit < 0)
                    break;
                RunSummary item = runs.get(limit);
                if (item.index == activeIndex)
                    return item.lastIndex + 1;
            } while (true);
        }
        return 0;
    }

    int getNextIndex()
    {
    	int count = runs.size();
        // One past the last summary's index, not its lastIndex; e.g. last index 7 gives 8, and an
        // empty list gives 0.
        return count <= 0 ? 0 : runs.get(count - 1).index + 1;
    }

    /**
     * Only neighbours that compareRuns finds equal are merged, so the list must already be sorted by
     * the same order. For example, A, B, A keeps both As.
     */
    void mergeDuplicates()
    {
        // selected is the entry currently absorbing equal neighbours.
        RunSummary selected = null;
        int i = 0;
        do
        {
            if (i >= runs.size())
                break;
            RunSummary p = runs.get(i);
            // The i == 0 check keeps compareRuns from getting a null selected. After a removal i
            // stays put, so a run of equal entries collapses into the first.
            if (i == 0 || compareRuns(selected, p) != 0)
            {
                i++;
                selected = p;
            }
            else
            {
                // Fold an equal neighbour into the selected entry and drop it
                selected.recordCount += p.recordCount;
                selected.totalTime += p.totalTime;
                selected.totalStoppedTime += p.totalStoppedTime;
                selected.totalDistance += p.totalDistance;
                if (p.peakValue > selected.peakValue)
                    selected.peakValue = p.peakValue;
                if (p.minPace < selected.minPace)
                    selected.minPace = p.minPace;
                selected.totalAscent += p.totalAscent;
                selected.totalDescent += p.totalDescent;
                selected.totalCalories += p.totalCalories;
                selected.heartRateSum += p.heartRateSum;
                selected.cadenceSum += p.cadenceSum;
                if (p.maxHeartRate > selected.maxHeartRate)
                    selected.maxHeartRate = p.maxHeartRate;
                selected.stepCount += p.stepCount;
                if (p.maxStepRate > selected.maxStepRate)
                    selected.maxStepRate = p.maxStepRate;
                selected.stepTime += p.stepTime;
                selected.energySum += p.energySum;
                selected.calorieSum += p.calorieSum;
                if (p.maxCycleCadence > selected.maxCycleCadence)
                    selected.maxCycleCadence = p.maxCycleCadence;
                if (p.maxPower > selected.maxPower)
                    selected.maxPower = p.maxPower;
                selected.adjustedPowerSum += p.adjustedPowerSum;
                selected.powerSum += p.powerSum;
                selected.adjustedPowerFourthPowerSum += p.adjustedPowerFourthPowerSum;
                selected.powerTime += p.powerTime;
                selected.adjustedPowerTime += p.adjustedPowerTime;
                selected.powerBalanceSum += p.powerBalanceSum;
                selected.powerBalanceTime += p.powerBalanceTime;
                if (p.maxCount > selected.maxCount)
                    selected.maxCount = p.maxCount;
                selected.workSum += p.workSum;
                if (p.maxLap > selected.maxLap)
                    selected.maxLap = p.maxLap;
                if (p.maxTemperature > selected.maxTemperature)
                    selected.maxTemperature = p.maxTemperature;
                if (p.maxAltitude > selected.maxAltitude)
                    selected.maxAltitude = p.maxAltitude;
                if (p.maxAscentRate > selected.maxAscentRate)
                    selected.maxAscentRate = p.maxAscentRate;
                if (p.maxSpeed > selected.maxSpeed)
                    selected.maxSpeed = p.maxSpeed;
                if (p.maxLoad > selected.maxLoad)
                    selected.maxLoad = p.maxLoad;
                // Link counters are merged only when both sides have one; fields not touched here,
                // such as name, index and lastIndex, keep the selected entry's values.
                if (selected.startLink != null && p.startLink != null)
                    selected.startLink.merge(p.startLink);
                if (selected.endLink != null && p.endLink != null)
                    selected.endLink.merge(p.endLink);
                // getRuns returns the same list, so this removes p from runs.
                getRuns().remove(i);
            }
        } while (true);
    }

    /**
     * Returns the list itself, so changes through it affect every method here.
     */
    ArrayList getRuns()
    {
        return runs;
    }

    /**
     * Returns the first summary whose index and lastIndex both match exactly, or null.
     */
    RunSummary findRun(int startAt, int endAt)
    {
        int i = 0;
        int limit;
        limit = runs.size();
        for (; i < limit; i++)
        {
            RunSummary p = runs.get(i);
            if (p.index == startAt && p.lastIndex == endAt)
                return p;
        }

        return null;
    }


    /**
     * Aggregate for one listed group of runs; mergeDuplicates combines these field by field.
     */
    static final class RunSummary
    {

        double cadenceSum;
        String title;
        UserActivity previousRun;
        /**
         * Last position covered by this group; with index it forms the range findRun and
         * getEndIndex match on.
         */
        int lastIndex;
        int maxLap;
        int maxAscentRate;
        int maxCycleCadence;
        /**
         * Filled by assignNames from the route of trackId.
         */
        String name;
        double totalDistance;
        double totalTime;
        int trackId;
        double adjustedPowerTime;
        int id;
        int maxTemperature;
        double totalCalories;
        int maxStepRate;
        double powerBalanceSum;
        double adjustedPowerFourthPowerSum;
        double workSum;
        Timestamp period;
        String notes;
        String kindName;
        /**
         * First position covered by this group; getNextIndex continues after the last summary's
         * index.
         */
        int index;
        int maxLoad;
        /**
         * Counts run IDs at the end of the group; getEndLinked returns the most frequent.
         */
        FrequencyCounter endLink;
        double energySum;
        double initialDistance;
        double heartRateSum;
        double totalDescent;
        /**
         * Set by assignLocations from the location map.
         */
        ComparisonRank status;
        int recordCount;
        int typeId;
        int subtype;
        int maxHeartRate;
        double powerTime;
        boolean flagged;
        double powerBalanceTime;
        UserActivity nextRun;
        int maxAltitude;
        int stepCount;
        double stepTime;
        int maxCount;
        double powerSum;
        String tag;
        /**
         * Kept as the larger value when groups merge.
         */
        double peakValue;
        TimeZone timeZone;
        Calendar calendar;
        double totalStoppedTime;
        String label;
        /**
         * Kept as the smaller value when groups merge.
         */
        double minPace;
        int kindCode;
        double calorieSum;
        Timestamp rangeSpec;
        int maxSpeed;
        double totalAscent;
        /**
         * Counts run IDs at the start of the group; getActivity and getStartLinked return the most
         * frequent.
         */
        FrequencyCounter startLink;
        /**
         * Key that assignLocations loads and looks up; -1 unless assigned after construction.
         */
        int sortOrder;
        int maxPower;
        double adjustedPowerSum;

        RunSummary()
        {
            sortOrder = -1;
        }

        UserActivity getPreviousRun()
        {
            return previousRun;
        }

        /**
         * The activity most of the grouped runs were recorded with.
         */
        UserActivity getActivity()
        {
            return getStartLinked();
        }

        int getKindCode()
        {
            return kindCode;
        }

        String getTitle()
        {
            return title;
        }

        int getId()
        {
            return id;
        }

        String getLabel()
        {
            return label;
        }

        Timestamp getRangeSpec()
        {
            return rangeSpec;
        }

        Calendar getCalendar()
        {
            return calendar;
        }

        double getTotalDistance()
        {
            return totalDistance;
        }

        boolean isFlagged()
        {
            return flagged;
        }

        int getTypeId()
        {
            return typeId;
        }

        String getKindName()
        {
            return kindName;
        }

        UserActivity getEndLinked()
        {
            UserActivity r;
            Integer endRunId;
            // The most frequent counter value is taken as a run ID and looked up; the result is
            // null when the counter yields none.
            endRunId = (Integer)endLink.getMostFrequent();
            r = null;
            if (endRunId != null)
                r = UserActivity.getById(endRunId.intValue());
            return r;
        }

        String getName()
        {
            return name;
        }

        UserActivity getStartLinked()
        {
            UserActivity r;
            Integer startRunId;
            // Same lookup as getEndLinked, but over startLink.
            startRunId = (Integer)startLink.getMostFrequent();
            r = null;
            if (startRunId != null)
                r = UserActivity.getById(startRunId.intValue());
            return r;
        }

        ComparisonRank getStatus()
        {
            return status;
        }

        int getSortOrder()
        {
            return sortOrder;
        }

        double getTotalTime()
        {
            return totalTime;
        }

        String getNotes()
        {
            return notes;
        }
    }

}
