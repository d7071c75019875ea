package activity.download;

import androidx.annotation.NonNull;

import app.log.TagLogger;

/**
 * Integrates a rate sampled at irregular times into a total event count. Each interval is treated
 * as a trapezoid between its two rates.
 */
public class Integrator {

	public enum TimeUnit {
		PER_MINUTE,
		PER_SECOND
	}

	private final TimeUnit unit;

	private double lastEventsPerMs;

	private double accumEvents;
	
	private long samples;
	
	private long lastTimeMs;
	
	private long firstTimeMs;
	
	private double lastRate;
	
	private double lastIntervalEvents;
	
	private long lastIntervalMs;
	
	public Integrator(@NonNull TimeUnit unit, double rate, long timeMs) {
		this.unit = unit;
		lastRate = rate;
		lastEventsPerMs = toEventsPerMs(unit, rate);
		lastTimeMs = timeMs;
		firstTimeMs = timeMs;
		// The seed sample counts as a sample even though it adds no events.
		samples++;
	}
	
	private static double toEventsPerMs(@NonNull TimeUnit unit, double events) {
		switch (unit) {
		case PER_MINUTE:
			return events / (1000.0 * 60.0);
		case PER_SECOND:
			return events / 1000.0;
		default:
			TagLogger.assertFailed("Unexpected enum constant " + unit);
			return 0;
		}
	}

	/**
	 * @return the total number of events integrated over all samples.
	 */
	public double getAccumEvents() {
		return accumEvents;
	}
	
	/**
	 * @return the total number of ms spanned by the samples.
	 */
	public long getElapsedMs() {
		return lastTimeMs - firstTimeMs;
	}
	
	/**
	 * @return the average number of events per unit of time.
	 */
	public double getAverageRate() {
		// Until events accumulate, for example after a single sample or when all rates are zero,
		// the last rate is returned. This also avoids dividing by a zero elapsed time.
		if (accumEvents == 0) return lastRate;
		
		// Example: 3 beats over 2000 ms is 0.0015 events/ms, which is 90 per minute.
		double eventsPerMs = accumEvents / (lastTimeMs - firstTimeMs);

		switch (unit) {
		case PER_MINUTE:
			return eventsPerMs * 1000.0 * 60.0;
		case PER_SECOND:
			return eventsPerMs * 1000.0;
		default:
			TagLogger.assertFailed("Unexpected enum constant " + unit);
			return 0;
		}
	}

	/**
	 * @return the instantaneous number of events per unit of time.
	 */
	public double getLastRate() {
		return lastRate;
	}

	/**
	 * Adds a sample, integrating the events over the interval since the previous
	 * sample as a straight line between the two rates.
	 *
	 * @param rate the event rate in the integrator's time unit
	 * @param timeMs the sample time in ms.
	 */
	public void addSample(double rate, long timeMs) {

		lastIntervalMs = timeMs - lastTimeMs;
		
		double eventsPerMs = toEventsPerMs(unit, rate);
		
		// Example: going from 60 to 120 per minute over 2000 ms means 0.001 to 0.002 events/ms.
		// That gives 2000 * 0.001 + 0.5 * 0.001 * 2000 = 3 events, the same as 90 per minute held
		// for two seconds.
		lastIntervalEvents = lastIntervalMs * lastEventsPerMs + 0.5 * (eventsPerMs - lastEventsPerMs) * lastIntervalMs;
		accumEvents += lastIntervalEvents;
		
		lastEventsPerMs = eventsPerMs;

		samples++;
		lastRate = rate;
		lastTimeMs = timeMs;
	}
	
	@Override
	public String toString() {
		return "Integrator [" + unit +
				" lastEventsPerMs=" + lastEventsPerMs +
				" accumEvents=" + accumEvents +
				" samples=" + samples +
				" lastTimeMs=" + lastTimeMs +
				" firstTimeMs=" + firstTimeMs +
				" lastRate=" + lastRate +
				" avgRate=" + getAverageRate() +
				"]";
	}
}
