/*
 * Builds the list of run summaries shown for comparison. The constructor loads one RunSummary per
 * cached run and labels each with its competitor's name. It then sorts by label, merges
 * duplicates, moves the user's own entry (id 0) to the front and numbers the rows. Each step needs
 * the one before it: sorting needs labels, and indices come last so they match the final order.
 * The class is its own Comparator and compares labels with the inherited collator.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;

final class ItemListBuilder extends RunListBase
{
    ItemListBuilder()
    {
        super();
        loadItems();
        fillMessages();
        sortItems();
        // mergeDuplicates() is inherited; it runs on the sorted list, before the own entry is
        // moved.
        mergeDuplicates();
        moveMeToFront();
        assignIndices();
    }

    /**
     * Gives each row its final position from 0 upward and resets lastIndex to 0.
     */
    private void assignIndices()
    {
        int i = -1;

        for(RunSummary ed : runs)
        {
            ++i;
            ed.index = i;
            ed.lastIndex = 0;
        }
    }

    /**
     * The label falls back from name to initials. With neither, competitor id 0 gets the localized
     * "CompetitorMe" string and others get the rank in a localized format. A run whose competitor
     * is not found keeps a null label, which compareItems() sorts as empty.
     */
    private void fillMessages()
    {
        for(RunSummary ed : runs)
        {
            Competitor b = Competitor.findById(ed.id);

            if(b != null)
            {
                if(!b.getName().isEmpty())
                {
                    ed.label = b.getName();
                }
                else if(!b.getInitials().isEmpty())
                {
                    ed.label = b.getInitials();
                }
                else
                {
                    if(b.getCompetitorId() == 0)
                    {
                        ed.label = AppUtils.localizedString("CompetitorMe");
                    }
                    else
                    {
                        String format = AppUtils.localizedString("AutoMessageLineSepCompetitorNumberFmt");
                        ed.label = AppUtils.formatString(format, b.getRank());
                    }
                }
            }
        }
    }

    /**
     * Turns every cached run into a RunSummary holding totals and per-run maxima. The run RunModel
     * reports as current is skipped, except in Review state, where every run is kept.
     */
    private void loadItems()
    {
        int msgIdToSkip = RunModel.getRunId();
        boolean dropLastItem = (RunModel.getState() == RecordingState.Review);

        for(RunCache.Run msg : (ArrayList<RunCache.Run>)RunCache.getRuns())
        {
            int competitorId = msg.getRunId();

            if(dropLastItem || competitorId != msgIdToSkip)
            {
                RunSummary ed = new RunSummary();
                // Each summary starts as one record, with the run id as sortOrder.
                ed.recordCount = 1;
                ed.sortOrder = competitorId;
                ed.trackId = msg.getRouteId();
                ed.previousRun = UserActivity.getById(msg.getActivityId());
                ed.startLink = new FrequencyCounter();
                // startLink counts activity ids and is seeded with this run's activity once.
                ed.startLink.increment(ed.previousRun.getId());
                ed.id = msg.getCompetitorId();
                ed.totalTime = msg.getRunTime();
                ed.totalStoppedTime = msg.getStoppedTime();
                ed.totalDistance = msg.getDistance();
                ed.peakValue = msg.getMaxSpeed();
                ed.minPace = msg.getMinPace();
                ed.totalAscent = msg.getAscent();
                ed.totalDescent = msg.getDescent();

                ed.totalCalories = msg.getCalories();

                // Calorie totals below 1.0 count as none, so 0.6 becomes 0.0.
                if(ed.totalCalories < 1.0)
                {
                    ed.totalCalories = 0.0;
                }

                {
                    int hr = msg.getAvgHeartRate();

                    if(hr > 0)
                    {
                        // Averages are stored as time-weighted sums paired with their time: 150
                        // bpm over 600 s stores 90000 with 600 in cadenceSum, and 90000 / 600
                        // gives back 150. A value of zero means no reading, so both fields stay
                        // unset.
                        ed.heartRateSum = ed.totalTime * hr;
                        ed.cadenceSum = ed.totalTime;
                    }
                }

                {
                    int value = msg.getMaxHeartRate();

                    if(value > 0)
                    {
                        ed.maxHeartRate = value;
                    }
                }

                {
                    int value = msg.getSteps();

                    if(value > 0)
                    {
                        ed.stepCount = value;
                        ed.stepTime = ed.totalTime;
                    }
                }

                {
                    int value = msg.getMaxStepsPerMinute();

                    if(AppUtils.isValidId(value))
                    {
                        ed.maxStepRate = value;
                    }
                }

                {
                    int value = msg.getAvgCrankRpm();

                    if(value > 0)
                    {
                        // Crank rpm uses the same scheme, with energySum as the sum and calorieSum
                        // as its time.
                        ed.energySum = ed.totalTime * value;
                        ed.calorieSum = ed.totalTime;
                    }
                }

                {
                    int value = msg.getMaxCrankRpm();

                    if(value > 0)
                    {
                        ed.maxCycleCadence = value;
                    }
                }

                {
                    int value = msg.getAvgPower();

                    if(value > 0)
                    {
                        ed.powerSum = ed.totalTime * value;
                        ed.powerTime = ed.totalTime;
                    }
                }

                {
                    int value = msg.getAdjustedPower();

                    if(value > 0)
                    {
                        // Adjusted power is kept as its fourth power times time. 200 W over 600 s
                        // stores 1.6e9 * 600 = 9.6e11, and the fourth root of sum / time returns
                        // 200.
                        ed.adjustedPowerFourthPowerSum = Math.pow(value, 4.0) * ed.totalTime;
                        ed.adjustedPowerTime = ed.totalTime;
                    }
                }

                {
                    int value = msg.getAvgPowerBalance();

                    if(value > 0)
                    {
                        ed.powerBalanceSum = ed.totalTime * value;
                        ed.powerBalanceTime = ed.totalTime;
                    }
                }

                {
                    int value = msg.getMaxPower();

                    if(value > 0)
                    {
                        ed.maxPower = value;
                    }
                }

                {
                    // Power output is copied even when it is zero.
                    double value = msg.getPowerOutput();
                    ed.workSum = value;
                }

                {
                    int value = msg.getPeakPower20Sec();

                    if(value > 0)
                    {
                        // Peak power over 20 s, 1 min, 5 min, 10 min, 20 min and 1 h goes into
                        // maxLap, maxTemperature, maxAltitude, maxAscentRate, maxSpeed and maxLoad
                        // respectively, each only when positive.
                        ed.maxLap = value;
                    }
                }

                {
                    int value = msg.getPeakPower1Min();

                    if(value > 0)
                    {
                        ed.maxTemperature = value;
                    }
                }

                {
                    int value = msg.getPeakPower5Min();

                    if(value > 0)
                    {
                        ed.maxAltitude = value;
                    }
                }

                {
                    int value = msg.getPeakPower10Min();

                    if(value > 0)
                    {
                        ed.maxAscentRate = value;
                    }
                }

                {
                    int value = msg.getPeakPower20Min();

                    if(value > 0)
                    {
                        ed.maxSpeed = value;
                    }
                }

                {
                    int value = msg.getPeakPower1Hr();

                    if(value > 0)
                    {
                        ed.maxLoad = value;
                    }
                }
                
                runs.add(ed);
            }
        }
    }

    /**
     * Moves the first summary with id 0 to index 0 and keeps the sorted order of the rest; nothing
     * moves if there is none.
     */
    private void moveMeToFront()
    {
        int pos = -1;
        int i = 0;

        for(RunSummary ed : runs)
        {
            if(ed.id == 0)
            {
                pos = i;
                break;
            }

            ++i;
        }

        if(pos >= 0)
        {
            RunSummary ed = runs.get(pos);
            runs.remove(pos);
            runs.add(0, ed);
        }
    }

    private void sortItems()
    {
        Collections.sort(runs, this);
    }

    /**
     * Orders by label with the collator; a null label counts as the empty string.
     */
    public int compareItems(RunSummary a, RunSummary b)
    {
        String titleA = a.label;
        String titleB = b.label;

        if(titleA == null)
        {
            titleA = "";
        }

        if(titleB == null)
        {
            titleB = "";
        }

        return collator.compare(titleA, titleB);
    }

    @Override
    public int compare(Object arg0, Object arg1)
    {
        RunSummary ed0 = (RunSummary)arg0;
        RunSummary ed1 = (RunSummary)arg1;
        int result = compareItems(ed0, ed1);
        return result;
    }
}
