/*
 * Turns measurement packets into running power readings: onPacket sends type-173 packets to
 * processPowerPacket, which reads power, energy and elapsed workout time and adds the energy and
 * time deltas to totals in powerState under its lock. It then builds a PowerData snapshot and
 * stores it as the latest data. After the lock is released it registers the GenericPower
 * capability and posts the snapshot to listeners on MainHandler. The totals only grow: a counter
 * that goes backwards resets the baseline and subtracts nothing.
 */
package activity.download;

import androidx.annotation.NonNull;

import app.capability.PowerCapabilityData;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import app.packet.MeasurementPacket;
import app.packet.field.DataField;
import app.units.Energy;
import app.units.Power;
import app.time.TimeUtils;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends CharacteristicHelper implements SensorMessages {

	public interface GenericPowerListener {
		
		/**
		 * Callback to receive power data.
		 * 
		 * @param data {@link PowerCapabilityData}
		 */
		public void onPowerGenericData(@NonNull PowerCapabilityData data);
		
	}
	
	// Activity accumulators
	
	private final PowerState powerState = new PowerState();

	/**
	 * In a copy-on-write set a duplicate listener is stored once, and the posted loop iterates a
	 * snapshot, so changes to the set during delivery don't disturb it.
	 */
	private final CopyOnWriteArraySet<GenericPowerListener> listeners = new CopyOnWriteArraySet<GenericPowerListener>();

	public GenericPowerHelper(@NonNull HelperHost host) {
		super(host);
	}
	
	
	/**
	 * Callback to all registered listeners.
	 * @param data {@link PowerCapabilityData}
	 */
	private void notifyPowerData(@NonNull final PowerCapabilityData data) {
		LogHelper.verbose2("GenericPowerHelper", "notifyPowerData", data);
		
		// With no listeners no Runnable is posted, but the reading has already been logged above.
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (GenericPowerListener listener : listeners) {
					listener.onPowerGenericData(data);
				}
			}
		});
	}

	/**
	 * Parse the MeasurementPacket.
	 * @param gcMeasurementPacket a measurement packet.
	 */
	private void processPowerPacket(@NonNull MeasurementPacket gcMeasurementPacket) {
		
		Power power = (Power) gcMeasurementPacket.getValue(DataField.POWER);
		Energy gcEnergy = (Energy) gcMeasurementPacket.getValue(DataField.ENERGY);
		TimeUtils gcElapsed = (TimeUtils) gcMeasurementPacket.getValue(DataField.ELAPSED_WORKOUT_TIME);

		// All three fields are required; a packet missing any of them leaves the accumulators
		// untouched and produces no reading.
		if (power == null || gcEnergy == null || gcElapsed == null) {
			LogHelper.error4("GenericPowerHelper", "processGCMeasurementPacket insufficient data", power, gcEnergy, gcElapsed);
			return;
		}

		PowerData powerData;
		
		synchronized (powerState) {
			
			double energyJ = gcEnergy.getJoules();
			
			// A backwards value still replaces lastEnergy, so counting resumes from the new
			// baseline: last 1000 J, then 400 J adds nothing, then 450 J adds 50 J.
			if (powerState.lastEnergy < 0) {
				// Initializing
			} else if (energyJ < powerState.lastEnergy){
				// value went backwards - ignore interval
			} else {
				powerState.accumEnergy += (energyJ - powerState.lastEnergy);
			}
			powerState.lastEnergy = energyJ;

			long elapsedMs = gcElapsed.getMs();

			// Elapsed time follows the same rule as energy but is tracked separately, so one field
			// can reset while the other keeps accumulating.
			if (powerState.lastElapsedMs < 0) {
				// Initializing
			} else if (elapsedMs < powerState.lastElapsedMs){
				// value went backwards - ignore interval
			} else {
				powerState.accumElapsedMs += (elapsedMs - powerState.lastElapsedMs);
			}
			powerState.lastElapsedMs = elapsedMs;
			
			powerData = new PowerData(gcMeasurementPacket.getTimeMs(), 
					power.getWatts(),
					powerState.accumEnergy,
					powerState.accumElapsedMs);
		
			// The snapshot is stored under the same lock as the totals it was built from, so the
			// two stay consistent.
			powerState.data = powerData;
		}
		
		// Inform listeners outside synchronized block
		registerCapability(MessageType.GenericPower);
		notifyPowerData(powerData);
	}
	
	@Override
	public void onPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		case 173:
			processPowerPacket((MeasurementPacket) packet);
			break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	// Activity classes
	
	public static class PowerData extends TimestampedEvent implements PowerCapabilityData {
		
		final double watts;
		
		final double accumEnergyJ;
		
		final long accumElapsedMs;
		
		public PowerData(long timeMs, double watts, double accumEnergyJ, long accumElapsedMs) {
			super(timeMs);
			this.watts = watts;
			this.accumEnergyJ = accumEnergyJ;
			this.accumElapsedMs = accumElapsedMs;
		}

		@Override
		public String toString() {
			return "PowerGenericData [" 
					+ getTimeMs() + " " 
					+ watts + "W " 
					+ accumEnergyJ + "J " 
					+ accumElapsedMs
					+ "]";
		}
	}
	
	/**
	 * Mutable accumulator guarded by synchronizing on the instance itself; the -1 sentinels make
	 * the first packet only set baselines, so its totals start at 0.
	 */
	private static class PowerState {
		
		// Last data produced
		PowerCapabilityData data; 

		double lastEnergy = -1; // -1 means not yet initialized
		
		double accumEnergy = 0;
		
		long lastElapsedMs = -1; // -1 means not yet initialized

		long accumElapsedMs = 0;
	}
	
}
