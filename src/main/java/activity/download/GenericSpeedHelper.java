/*
 * Builds running speed, distance and elapsed-time readings from two packet kinds that share one
 * SpeedState. A type-235 FecStatusPacket goes through processGeneralDataPacket, which accumulates
 * elapsed ticks through a CodedTimeAccumulator, unwraps a distance counter and derives speed when
 * the packet has none. A type-173 MeasurementPacket goes through processMeasurementPacket, which
 * accumulates distance and elapsed workout time from absolute values. Both paths update the same
 * lastDistance and accumDistance under the speedState lock, store the resulting SpeedData as the
 * latest data, register the GenericSpeed capability and post the reading to listeners on
 * MainHandler.
 */
package activity.download;

import androidx.annotation.NonNull;

import app.capability.SensorMessages;
import app.capability.SpeedCapabilityData;
import app.collections.CodedTimeAccumulator;
import app.log.LogHelper;
import app.packet.MeasurementPacket;
import app.packet.field.DataField;
import app.crux.fecpackets.FecStatusPacket;
import app.units.Distance;
import app.units.LinearSpeed;
import app.time.TimeUtils;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericSpeedHelper extends CharacteristicHelper implements SensorMessages {

	/**
	 * Immutable snapshot passed to listeners; toString calls elapsed.getMs(), so elapsed must not
	 * be null.
	 */
	private static class SpeedData implements SpeedCapabilityData {
		
		final long timeMs;
		
		final LinearSpeed speed;
		
		final Distance distance;
		
		final TimeUtils elapsed;

		@Override
		public long getTimeMs() {
			return timeMs;
		}

		@Override
		public String toString() {
			return "SpeedCapabilityData [" + timeMs + " " + speed + " " + distance + " " + elapsed.getMs() + "]";
		}

		private SpeedData(long timeMs, LinearSpeed speed, Distance distance, TimeUtils elapsed) {
			this.timeMs = timeMs;
			this.speed = speed;
			this.distance = distance;
			this.elapsed = elapsed;
		}

	}
	
	// Activity accumulators
	
	private static class SpeedState {
		
		// Last data produced
		SpeedCapabilityData data;

		/**
		 * Created lazily on the first type-235 packet; the measurement path never touches it, so
		 * its total counts only general-data packets.
		 */
		CodedTimeAccumulator timeAccumulator;
		
		/**
		 * Both packet paths share this field, so whichever packet arrives first sets the baseline
		 * that the other path's next delta is measured from.
		 */
		double lastDistance = -1; // -1 means not yet initialized
		
		double accumDistance = 0;
		
		long lastElapsedMs = -1; // -1 means not yet initialized

		long accumElapsedMs = 0;
	}
	
	private final SpeedState speedState = new SpeedState();
	
	public interface GenericSpeedListener {
		
		/**
		 * Callback to receive speed data.
		 * 
		 * @param data {@link SpeedCapabilityData}
		 */
		public void onSpeedGenericData(@NonNull SpeedCapabilityData data);
		
	}
	
	private final CopyOnWriteArraySet<GenericSpeedListener> listeners = new CopyOnWriteArraySet<GenericSpeedListener>();
	
	public GenericSpeedHelper(@NonNull HelperHost host) {
		super(host);
	}
	
	/**
	 * Callback to all registered listeners.
	 * @param data {@link SpeedCapabilityData}
	 */
	private void notifySpeedData(@NonNull final SpeedCapabilityData data) {
		LogHelper.verbose2("GenericSpeedHelper", "notifySpeedData", data);
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (GenericSpeedListener listener : listeners) {
					listener.onSpeedGenericData(data);
				}
			}
		});
	}
	
	/**
	 * Parse the FECGeneralDataPacket to recover speed.
	 * 
	 * @param fecGeneralDataPacket a FEC general packet.
	 */
	private void processGeneralDataPacket(@NonNull FecStatusPacket fecGeneralDataPacket) {
		long timeMs = fecGeneralDataPacket.getTimeMs();
		int distanceCounter = fecGeneralDataPacket.getDistanceCounter();
		Double speedMs = fecGeneralDataPacket.getSpeed();
		
		SpeedData speedData;
		
		synchronized (speedState) {

			// The accumulator must exist before add is called; its total and its last delta feed
			// both the elapsed time and the fallback speed below.
			if (speedState.timeAccumulator == null) speedState.timeAccumulator = new CodedTimeAccumulator(64000, 4, "GenericSpeedHelper");
			speedState.timeAccumulator.add(fecGeneralDataPacket.getElapsedTicks(), timeMs);
			long elapsedMs = speedState.timeAccumulator.getTotalMs();
			
			double deltaDistM = 0;
			
			if (speedState.lastDistance < 0) {
				// Initializing
			} else {
				deltaDistM = distanceCounter - speedState.lastDistance;
				// The counter is treated as wrapping at 256: last 250 and now 5 gives -245, plus
				// 256 gives 11 m. The first packet only records the counter and adds nothing.
				if (deltaDistM < 0) {
					// rollover occurred
					deltaDistM += 256;
					// Reached only if the raw difference was below -256; the interval is then
					// counted as zero.
					if (deltaDistM < 0) {
						LogHelper.error2("GenericSpeedHelper", "processFECGeneralDataPacket expected deltaDistM after rollover", deltaDistM);
						deltaDistM = 0;
					}
				}
				speedState.accumDistance += deltaDistM; 
			}
			speedState.lastDistance = distanceCounter;

			// When the packet reports no speed, it is derived from this interval: 11 m over a last
			// delta of 2000 ms gives 1000 * 11 / 2000 = 5.5 m/s. A non-positive delta gives 0,
			// which avoids dividing by zero.
			if (speedMs == null) {
				long deltaElapsedMs = speedState.timeAccumulator.getLastDeltaMs();
				if (deltaElapsedMs > 0) {
					speedMs = 1000.0 * deltaDistM / deltaElapsedMs;
				} else {
					speedMs = 0.0;
				}
			}
			
			LinearSpeed speed = LinearSpeed.ofMetersPerSecond(speedMs);
			Distance distance = Distance.ofMeters(speedState.accumDistance);
			TimeUtils elapsed = TimeUtils.ofMs(elapsedMs);
			
			speedData = new SpeedData(timeMs, speed, distance, elapsed);
		
			speedState.data = speedData;
		}
		
		// Inform listeners outside synchronized block
		registerCapability(MessageType.GenericSpeed);
		notifySpeedData(speedData);
	}
	
	/**
	 * Parse the MeasurementPacket for Speed and Distance.
	 * 
	 * @param measurementPacket a measurement packet.
	 */
	private void processMeasurementPacket(@NonNull MeasurementPacket measurementPacket) {
		
		LinearSpeed speed = (LinearSpeed) measurementPacket.getValue(DataField.SPEED);
		Distance gcDistance = (Distance) measurementPacket.getValue(DataField.HORIZONTAL_DISTANCE);
		TimeUtils gcElapsed = (TimeUtils) measurementPacket.getValue(DataField.ELAPSED_WORKOUT_TIME);

		// A packet missing speed, distance or elapsed time is dropped before any state changes.
		if (speed == null || gcDistance == null || gcElapsed == null) {
			LogHelper.error4("GenericSpeedHelper", "processGCMeasurementPacket insufficient data", speed, gcDistance, gcElapsed);
			return;
		}

		long timeMs = measurementPacket.getTimeMs();

		SpeedData speedData;
		
		synchronized (speedState) {
			
			double distanceM = gcDistance.getMeters();
			
			// Backwards distance sets a new baseline without subtracting, so the total never
			// decreases; the first packet only records it.
			if (speedState.lastDistance < 0) {
				// Initializing
			} else if (distanceM < speedState.lastDistance){
				// value went backwards - ignore interval
			} else {
				speedState.accumDistance += (distanceM - speedState.lastDistance);
			}
			speedState.lastDistance = distanceM;

			long elapsedMs = gcElapsed.getMs();

			if (speedState.lastElapsedMs < 0) {
				// Initializing
			} else if (elapsedMs < speedState.lastElapsedMs){
				// value went backwards - ignore interval
			} else {
				speedState.accumElapsedMs += (elapsedMs - speedState.lastElapsedMs);
			}
			speedState.lastElapsedMs = elapsedMs;
			
			// Unlike the general-data path, speed is passed through as reported, and elapsed time
			// comes from accumElapsedMs instead of the tick accumulator.
			speedData = new SpeedData(timeMs, speed, Distance.ofMeters(speedState.accumDistance), TimeUtils.ofMs(speedState.accumElapsedMs));
		
			speedState.data = speedData;
		}

		// Inform listeners outside synchronized block
		registerCapability(MessageType.GenericSpeed);
		notifySpeedData(speedData);
	}

	@Override
	public void onPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case 235:
			processGeneralDataPacket((FecStatusPacket) packet);
			break;
		case 173:
			processMeasurementPacket((MeasurementPacket) packet);
			break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

}
