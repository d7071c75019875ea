/*
 * Tracks a wrapping counter fed successive raw readings, turning each into a non-negative delta
 * masked by the rollover width and summing those deltas. Each update advances previousValue and
 * lastValue together, and reset can move both without touching the running sum.
 */
package app.collections;

import java.util.Arrays;
import java.util.Collection;

public class CodedValueAccumulator
{
	private final long			rollover;
	
	private long				startValue;
	private long				previousValue;
	
	private long				lastValue;
	private long				lastDelta;
	private long				lastChangeValue;
	
	private long				accumulated;					// sum of all deltas since instantiation
	
	private static final Collection	validRollovers = Arrays.asList(0xFFL, 0xFFFFL, 0xFFFFFFL, 0xFFFFFFFFL);
			
	public CodedValueAccumulator(long initValue, long startValue, long rollover)
	{
		// An initValue of -1 stands for no reading yet and is taken as 0. Any other negative value
		// is rejected.
		if (initValue == -1L)
			initValue = 0;
		else if (initValue < 0)
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		
		// Only the 8, 16, 24 or 32-bit all-ones masks pass. The long argument autoboxes to Long,
		// so equals matches the list entries.
		if (validRollovers.contains(rollover) == false)
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		
		if (rollover != -1L && initValue > rollover)
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
		
		this.accumulated = 0;
		this.previousValue = initValue;
		this.startValue = startValue;
		this.lastValue = startValue;
		this.lastChangeValue = startValue;
		this.rollover = rollover;
	}
	
	public void reset(long previousValue, long lastValue)
	{
		this.previousValue = previousValue;
		this.lastValue =  lastValue;
	}
	
	public long		getAccumulated()	
	{ 
		return accumulated; 
	}

	public long		elapsed()
	{ 
		return lastValue - startValue; 
	}
	
	public long		getLastChangeValue() 
	{ 
		return lastChangeValue; 
	}
	public long		getLastDelta()		
	{ 
		return lastDelta; 
	}
	public long		getPreviousValue()	
	{ 
		return previousValue; 
	}
	
	
	/**
	 * Return true if the value has changed.
	 * 
	 * Automatically handles rollover.
	 * 
	 * @param newValue		the new value
	 * @param changeValue	the value to be stored against 'lastChangeValue' if the newValue is different
	 */
	public boolean update(long newValue, long changeValue)
	{
		// Masking makes a wrap-around come out positive. With rollover 0xFF, previous 250 and new
		// 4, 4 - 250 = -246, and -246 & 0xFF = 10.
		long delta = (newValue - previousValue) & rollover;
		
		lastDelta = delta;
		accumulated += lastDelta;
		
		// The masked delta is never negative, so this records changeValue whenever the counter
		// moved.
		if (lastDelta > 0)
			lastChangeValue = changeValue;
		
		previousValue = newValue;
		lastValue = changeValue;

		return lastDelta != 0;
	}
}
