/*
 * An IntervalList that never looks empty when unfiltered. If the loaded set has no intervals and
 * no filter applies, it reports one row, which is the placeholder item. The static factories
 * return null when the interval set does not exist.
 */
package com.lanteza.meter;

final class SilentTrack extends IntervalList
{
    static IntervalList create(int intervalSetId)
    {
        IntervalList result = createWithRange(intervalSetId, -1.0, -1.0, false);
        return result;
    }

    static IntervalList createWithRange(int intervalSetId, double startDistance, double endDistance, boolean sinceStart)
    {
        IntervalList result = null;

        if(ActivityStore.intervalSetExists(intervalSetId))
        {
            result = new SilentTrack();
            result.load(intervalSetId, startDistance, endDistance, sinceStart);
        }

        return result;
    }

    /**
     * True only with no filter and no base items, so a filtered list that is empty stays empty.
     */
    private boolean isSilent()
    {
        boolean result = (!isFiltered() && (super.getItemCount() == 0));
        return result;
    }

    @Override
    int getItemCount()
    {
        int result;

        if(isSilent())
        {
            result = 1;
        }
        else
        {
            result = super.getItemCount();
        }

        return result;
    }

    @Override
    IntervalItem getItem(int row)
    {
        // When silent, row is ignored and the placeholder is returned for any index.
        IntervalItem result;

        if(isSilent())
        {
            result = getPlaceholderItem();
        }
        else
        {
            result = super.getItem(row);
        }

        return result;
    }
}
