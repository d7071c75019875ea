package app.collections;

import app.log.TagLogger;

public class WfTimestampTracker 
{	
	private long			baseMs					= 0;								// System time at the last reset.
	private long			accumulatedTicks		= 0;								// Counter ticks accumulated since the last reset.
	private int				lastCounter				= 0;								// The counter value from the last update.
	private long 			lastSystemTime			= 0;								// The last system-timer time.
	
	private long			deltaMs;
	
	private long			currentDeviceTimeMs		= 0;
	
	private long			overflowCount			= 0;								// Number of resets, for debugging.
	
	private long 			firstSystemTime; 											// System time of the first update; 0 until then.
										
	private boolean 		resetFlag 				= true;								// True after a reset, false after a regular update.
	
	private final int		maxGapMs;	
	private final int		ticksPerSecond;
	
	private final TagLogger	logger;
		
	/**
	 * @param maxGapMs the maximum interval between updates, after which the accumulated time is reset.
	 * @param ticksPerSecond how many 'timer ticks' in a second.
	 */
	public WfTimestampTracker(int maxGapMs, int ticksPerSecond, String tag) 
	{
		this.maxGapMs = maxGapMs;
		this.ticksPerSecond = ticksPerSecond;
			
		this.logger = new TagLogger("WFTimestamp3-" + tag);
	}
	
	public long getCurrentDeviceTimeMs()
	{
		return currentDeviceTimeMs;
	}
	
	public long getDeltaMs()
	{
		return deltaMs;
	}
	
	
	/**
	 * Process a counter update.
	 *  
	 * @param newCounter		the 16-bit tick counter
	 * @param systemTimeMs 		the system time of the update
	 * @return true if the counter changed
	 */
	public boolean update(int newCounter, long systemTimeMs)
	{			
		final long deltaSystemTimeMs = systemTimeMs - lastSystemTime; 					
		final boolean tooLongSinceLastValue = deltaSystemTimeMs > maxGapMs;
		final boolean firstValue = firstSystemTime == 0;
		
		// After a reset lastCounter becomes newCounter, so the next update measures ticks from
		// this value.
		if (firstValue || tooLongSinceLastValue)
		{
			// Reset on the first value or after too long a gap between values.
			
			if (firstValue)
				firstSystemTime = systemTimeMs;

			if (tooLongSinceLastValue)
				logger.warn("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
			
			baseMs = systemTimeMs;		
			currentDeviceTimeMs = systemTimeMs;
			lastCounter = 0;
			accumulatedTicks = 0;
			resetFlag = true;
			overflowCount++;
		}
		else
		{		
			// If a total rollover occurred, we compute the mod appropriately.
			int deltaCounter = ((newCounter - lastCounter) & 0xFFFF);
			
			double deltaMsDouble = deltaCounter * 1000.0 / ticksPerSecond;
					
			deltaMsDouble = Math.round(deltaMsDouble);
			
			accumulatedTicks += deltaCounter;
			// Time is derived from the total tick count, so per-update rounding never builds up.
			// At 1024 ticks/s, 3 ticks give 3, then 6 ticks give 6.
			long accumulatedMs = Math.round(accumulatedTicks * 1000.0 / ticksPerSecond);

			long newDeviceTimeMs = baseMs + accumulatedMs;
			// Difference of two rounded totals. It is not changed on a reset and keeps its last
			// value.
			deltaMs = newDeviceTimeMs - currentDeviceTimeMs;
			currentDeviceTimeMs = newDeviceTimeMs;
			resetFlag = false;
		}
		
		// On a reset this compares against 0, so it is true unless newCounter is 0.
		boolean counterChanged = newCounter != lastCounter;
		lastSystemTime = systemTimeMs;	
		lastCounter = newCounter;
		
		return counterChanged;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("WFTimestamp3 [");
		sb.append("currentDeviceTimeMs=");		sb.append(currentDeviceTimeMs);
		sb.append(", ");
		sb.append("overflowCount=");			sb.append(overflowCount);
		sb.append("]");
		return sb.toString();
	}
}
