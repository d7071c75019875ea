/*
 * Turns heart-rate rate-accum packets into readings carrying an instant bpm and running
 * statistics. onPacket passes type-320 packets to a handler that acts only on the HEARTRATE first
 * data type. Under the state lock, the first packet creates the Integrator with that bpm and time
 * and registers the capability, and later packets add samples to it. The average, event count and
 * elapsed time are then read back into a new immutable record, which is stored and posted to
 * listeners.
 */
package app.crux.helpers;

import app.capability.SensorMessages;
import app.capability.TrainerControl;

import activity.download.Integrator;

import app.log.LogHelper;

import qualafen.CruxRateAccumPacket;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Derives beats per minute from heart-rate rate-accum packets and tracks an average through a
 * Integrator.
 */
public class CruxHeartrateHelper extends CruxHelperBase implements TrainerControl {

    private static class HeartrateState {

        /**
         * Latest record. It is replaced on every heart-rate packet and never modified in place.
         */
        HeartrateData data;

        /**
         * Null until the first heart-rate packet. A null value also decides when the capability
         * gets registered.
         */
        Integrator rate;

    }

    private static class HeartrateData implements TrainerControl.TrainerSpeedReading {

        final long timeMs;

        final int bpm;

        final int avgBpm;

        /**
         * Stored as a double, although the constructor receives an int count.
         */
        final double accumEvents;

        final long durationMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        HeartrateData(long timeMs, int bpm, int avgBpm, int events, long durationMs) {
            this.timeMs = timeMs;
            this.bpm = bpm;
            this.avgBpm = avgBpm;
            this.accumEvents = events;
            this.durationMs = durationMs;
        }

        /**
         * Returns the instant bpm, not the average.
         */
        @Override
        public int getSpeedCode() {
            return bpm;
        }

    }

    private final HeartrateState sHeartrateState = new HeartrateState();

    private final CopyOnWriteArraySet<TrainerControl.HeartrateListener> listeners = new CopyOnWriteArraySet<TrainerControl.HeartrateListener>();

    public CruxHeartrateHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 320:
                final CruxRateAccumPacket rateAccumPacket = (CruxRateAccumPacket) packet;
                handleHeartratePacket(rateAccumPacket);
                break;
        }
    }

    private void handleHeartratePacket(CruxRateAccumPacket packet) {
        switch (packet.getFirstDataType()) {
            case HEARTRATE:
                synchronized (sHeartrateState) {
                    final long timeMs = packet.getTimeMs();
                    final double rate = packet.getFirstValue();
                    // The packet's first value times 60, truncated toward zero: 1.25 gives 75 and
                    // 1.99 gives 119.
                    final int bpm = (int) (60.0 * rate);
                    if (sHeartrateState.rate == null) {
                        // The first packet seeds the integrator instead of being added as a
                        // sample, so each packet enters it exactly once.
                        sHeartrateState.rate = new Integrator(Integrator.TimeUnit.PER_MINUTE, bpm, timeMs);
                        registerCapability(SensorMessages.MessageType.Heartrate);
                    } else {
                        sHeartrateState.rate.addSample(bpm, timeMs);
                    }
                    // The average rate and event count read from the integrator are truncated to
                    // int.
                    final int avgBpm = (int) sHeartrateState.rate.getAverageRate();
                    final int accumEvents = (int) sHeartrateState.rate.getAccumEvents();
                    final long durationMs = sHeartrateState.rate.getElapsedMs();
                    sHeartrateState.data = new HeartrateData(timeMs, bpm, avgBpm, accumEvents, durationMs);
                    notifyHeartrateData(sHeartrateState.data);
                }
                break;
        }
    }

    private void notifyHeartrateData(final TrainerControl.TrainerSpeedReading data) {
        LogHelper.verbose("notifyHeartrateData", data);
        if (listeners.isEmpty()) return;
        // The record is posted only when listeners exist. Its fields are final, so listeners see
        // it as constructed.
        log.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerControl.HeartrateListener listener : listeners) {
                    listener.onReading(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

	@Override
	public void addCallback(HeartrateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeCallback(HeartrateListener listener) {
		listeners.remove(listener);
	}
}
