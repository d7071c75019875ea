/*
 * Keeps up to eight recently used RunData items, most recent first. getEntry returns the cached
 * item for a slot and moves it to the front. On a miss it asks the subclass's getSeries to build
 * one, puts it at the front and drops the last item when the list is full. Items carry an expiry
 * time, and totalSize tracks the sum of their getOffsetValue.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

abstract class ItemFactory
{
    /**
     * Capacity of the cache; once it holds eight items, a new one pushes out the last.
     */
    private static final int MIN_ITEM_COUNT = 8;

    abstract RunData getSeries(int id);

    private final ArrayList entries = new ArrayList();

    private int totalSize = 0;
    private int peakSize = 0;

    /**
     * Returning true lets an expired entry stay in use.
     */
    boolean shouldEvict(RunData item)
    {
        return false;
    }

    private void removeEntry(RunData entry)
    {
        totalSize -= entry.getOffsetValue();
        entries.remove(entry);
    }

    // Find top-down LRU item in fixed size cache.  If found, move it to the top.
    // When not found, create it, purging the tail item when the cache is full.
    RunData getEntry(int slot)
    {
        RunData item = null;

        Iterator iterator = entries.iterator();
        while (iterator.hasNext())
        {
            RunData entry = (RunData)iterator.next();
            if (entry.getSlot() == slot)
            {
                double expiry = entry.getValue();
                // A value of 0 or less means the entry never expires. An expired entry is removed
                // here and rebuilt by getSeries below.
                if (expiry > 0 && Timestamp.currentTime() >= expiry && !shouldEvict(entry))
                {
                    removeEntry(entry);

                    entry = null;
                }

                item = entry;
                break;
            }
        }

        if (item != null)
        {
            entries.remove(item);
            entries.add(0, item);
        }
        else
        {
            item = getSeries(slot);
            if (item != null)
            {
                int indexSum = entries.size();

                // For example, with eight items the one at index 7 is dropped before the new one
                // goes in at 0, so the count stays at eight.
                if (indexSum >= MIN_ITEM_COUNT)
                {
                    RunData lastItem = (RunData)entries.get(indexSum - 1);

                    totalSize -= lastItem.getOffsetValue();

                    entries.remove(lastItem);
                }
                entries.add(0, item);

                totalSize += item.getOffsetValue();
                // peakSize keeps the largest totalSize seen so far.
                if (totalSize > peakSize )
                {
                    peakSize = totalSize;
                }
            }
        }

        return item;
    }

    // Clear the cache to force all entries to be recreated
    void clear()
    {
        // Every slot is rebuilt through getSeries on its next getEntry.
        entries.clear();
    }

    // Remove the entry for a slot.
    void remove(int slot)
    {
        // Only the first entry with the slot is removed; a slot that isn't cached changes nothing.
        for (Object o : entries)
        {
            RunData series = (RunData) o;
            if (series.getSlot() == slot)
            {
                removeEntry(series);
                break;
            }
        }
    }
}
