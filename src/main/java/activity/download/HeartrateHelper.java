/*
 * Turns heart-rate values from broadcast packets (type 39) and measurement packets (type 173) into
 * readings with the current rate, the average rate and accumulated beats. Both paths call
 * processHeartrateBpm, which drops out-of-range values and feeds the rest to an Integrator kept in
 * heartrateState under its lock. It then builds a HeartrateData snapshot that is stored and posted
 * to listeners on MainHandler. The Heartrate capability is registered once, when the first
 * accepted value creates the integrator.
 */
package activity.download;

import androidx.annotation.NonNull;

import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.capability.TrainerControl;
import app.log.LogHelper;
import app.packet.MeasurementPacket;
import app.packet.field.DataField;
import app.packet.heartrate.HeartrateBroadcastPacket;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HeartrateHelper extends CharacteristicHelper implements TrainerControl {
	
	/**
	 * Exposes bpm through getSpeedCode, the TrainerSpeedReading accessor that listeners receive.
	 */
	private static class HeartrateData extends TimestampedEvent implements TrainerSpeedReading {
		
		final int bpm;
		
		final int avgBpm;
		
		final double accumBeats;
		
		final long accumPeriodMs;

		HeartrateData(long timeMs, int bpm, int avgBpm, double accumBeats, long accumPeriodMs) {
			super(timeMs);
			this.bpm = bpm;
			this.avgBpm = avgBpm;
			this.accumBeats = accumBeats;
			this.accumPeriodMs = accumPeriodMs;
		}
		
		@Override
		public int getSpeedCode() {
			return bpm;
		}
		
		@Override
		public String toString() {
			return "Heartrate.Data [bpm=" + bpm + " avg=" + avgBpm + " accumBeats=" + accumBeats + " accumPeriodMs=" + accumPeriodMs + " " + getTimeMs() + "]";
		}
	}
	
	private static class HeartrateState {
		
		// Last data produced
		TrainerSpeedReading lastData; 
		
		Integrator integrator;
	}
	
	private final CopyOnWriteArraySet<HeartrateListener> listeners = new CopyOnWriteArraySet<HeartrateListener>();

	public HeartrateHelper(@NonNull HelperHost host) {
		super(host);
	}
	
	private final HeartrateState heartrateState = new HeartrateState();
	
	/**
	 * Callback to all registered listeners.
	 * @param data {@link HeartrateData}
	 */
	private void notifyHeartrateData(final @NonNull TrainerSpeedReading data) {
		LogHelper.verbose2("HRM_Helper", "notifyHeartrateData", data);
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HeartrateListener listener : listeners) {
					listener.onReading(data);
				}
			}
		});
	}
	
	private void processHeartrateBpm(long timeMs, int bpm) {
		
		// Only 1 to 229 bpm are accepted; zero and values from 230 up are dropped before any state
		// changes, so they neither start the integrator nor affect the average.
		if ((bpm <= 0) || (bpm >= 230)) {
			LogHelper.debug2("HRM_Helper", "processHeartrateBpm ignoring heartrate", bpm);
			return;
		}
		
		synchronized (heartrateState) {

			// The first accepted value only seeds the integrator: accumulated beats and elapsed
			// time stay 0, and getAverageRate returns that bpm. A second sample of 60 bpm taken
			// 10000 ms after a first of 60 bpm adds 10 beats, for an average of 60.
			if (heartrateState.integrator == null) {
				heartrateState.integrator = new Integrator(Integrator.TimeUnit.PER_MINUTE, bpm, timeMs);
				registerCapability(SensorMessages.MessageType.Heartrate);
			} else {
				heartrateState.integrator.addSample(bpm, timeMs);
			}

			// The integrator's average is truncated to an int, so 72.9 becomes 72.
			int avgBpm = (int) heartrateState.integrator.getAverageRate();
			double accumBeats = heartrateState.integrator.getAccumEvents();
			long accumPeriodMs = heartrateState.integrator.getElapsedMs();

			heartrateState.lastData = new HeartrateData(timeMs, bpm, avgBpm, accumBeats, accumPeriodMs);

			// Unlike the generic helpers, this helper notifies while it still holds the state
			// lock.
			notifyHeartrateData(heartrateState.lastData);
		}
	}

	@Override
	public void onPacket(@NonNull Packet packet) {

		final long timeMs = packet.getTimeMs();
		
		switch (packet.getType()) {
		case 39: {
			HeartrateBroadcastPacket heartratePacket = (HeartrateBroadcastPacket) packet;
			processHeartrateBpm(timeMs, heartratePacket.getBpm());
			break;
		}
		case 173: {
			MeasurementPacket gcMeasurementPacket = (MeasurementPacket) packet;
			Integer bpm = (Integer) gcMeasurementPacket.getValue(DataField.HEARTRATE_BPM);
			// Measurement packets without a heart-rate field are skipped without logging.
			if (bpm != null) {
				processHeartrateBpm(timeMs, bpm);
			}
			break;
		}
		}
	}

	@Override
	public void addCallback(@NonNull HeartrateListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void removeCallback(@NonNull HeartrateListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
}
