package app.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RollingAverage
{
	private final int 	capacity;
	private final List<Double> window = new ArrayList<>();

	public RollingAverage(int capacity) 
	{
		this.capacity = capacity;
	}

	/**
	 * Drops the oldest values first, so the window keeps the newest capacity entries.
	 */
	public void add(double element)
	{
		while (window.size() + 1 > capacity)
			window.remove(0);
		window.add(element);
	}

	/**
	 * Returns null while the window holds fewer than minimumWindowSize values; otherwise the
	 * divisor is at least one.
	 */
	public Double average(int minimumWindowSize, int trimFromSmallest, int trimFromLargest) 
	{
		List<Double> copy = sortedTrimmed(minimumWindowSize, trimFromSmallest, trimFromLargest);
		if (copy != null)
		{
            double sum = 0;
            for (Double d : copy)
            	sum += d;
            
            return sum / copy.size();
		}
		else
			return null;
    }
	
	
	public List sortedCopy() { ArrayList copy = new ArrayList(window); Collections.sort(copy); return copy; }
	
	/**
	 * @param minimumWindowSize
	 * @param trimFromSmallest
	 * @param trimFromLargest
	 * @return the window sorted smallest to largest trimmed by the specified number of items on the lower and upper ends. 
	 * null if the window is smaller than 'minimumWindowSize'
	 */
	public List sortedTrimmed(int minimumWindowSize, int trimFromSmallest, int trimFromLargest) 
	{
		// Ensures at least one value is left after trimming, e.g. minimum 5 with trims 1 and 1
		// keeps the middle 3.
		if ((trimFromSmallest + trimFromLargest) >= minimumWindowSize)
			throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize"); 
		
		if (window.size() >= minimumWindowSize) 
		{
			List copy = sortedCopy();
			
			for (int i = 0; i < trimFromSmallest; i++)
				copy.remove(0);
			for (int i = 0; i < trimFromLargest; i++)
				copy.remove(copy.size() - 1);
			
			return copy;
		}
		else
		{
			return null;
		}
	}
}
