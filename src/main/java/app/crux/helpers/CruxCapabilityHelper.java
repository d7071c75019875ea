/*
 * Passes sensor packets straight to cadence observers without transforming them. onPacket chooses
 * the callback by packet type: 283 goes to onReading, 284 to onSnapshot and 320 to onFullReading.
 * Each packet is cast to the interface its callback takes, so a packet class that lacks it throws
 * ClassCastException in onPacket. The capability is registered on connect, and no state is kept
 * besides the observer set.
 */
package app.crux.helpers;

import app.capability.CadenceSensor;
import app.capability.SensorMessages;

import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import qualafen.CruxRateAccumPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxCapabilityHelper extends CruxHelperBase implements CadenceSensor {

	private final CopyOnWriteArraySet<CadenceSensor.CadenceObserver> listeners = new CopyOnWriteArraySet<CadenceSensor.CadenceObserver>();

	public CruxCapabilityHelper(CruxSensor cruxSensor, HelperHost helperHost) {
		super(cruxSensor, helperHost);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		registerCapability(SensorMessages.MessageType.CruxCapability);
	}

	@Override
	public void onPacket(Packet packet) {
		switch (packet.getType()) {
		case 283:
			notifyCruxInstantData((CadenceSensor.CadenceReading) packet);
			break;
		case 284:
			notifyCruxDeltaData((CadenceSensor.CadenceSnapshot) packet);
			break;
		case 320:
			// A CruxRateAccumPacket is passed where a CadenceFullReading is expected, so this
			// packet class must implement that interface for the code to compile.
			notifyCruxRateAccumData((CruxRateAccumPacket) packet);
			break;
		}
	}

	private void notifyCruxDeltaData(final CadenceSensor.CadenceSnapshot packet) {
		LogHelper.verbose2("CruxCapabilityHelper", "notifyCruxDeltaData", packet);
		if (listeners.isEmpty()) {
			return;
		}
		// One Runnable is posted per packet and loops over every observer. Nothing is posted when
		// the set is empty.
		log.post(new Runnable() {
			@Override
			public void run() {
				for (CadenceSensor.CadenceObserver listener : listeners) {
					listener.onSnapshot(packet);
				}
			}
		});
	}

	private void notifyCruxInstantData(final CadenceSensor.CadenceReading packet) {
		LogHelper.verbose2("CruxCapabilityHelper", "notifyCruxInstantData", packet);
		if (listeners.isEmpty()) {
			return;
		}
		log.post(new Runnable() {
			@Override
			public void run() {
				for (CadenceSensor.CadenceObserver listener : listeners) {
					listener.onReading(packet);
				}
			}
		});
	}

	private void notifyCruxRateAccumData(final CadenceSensor.CadenceFullReading packet) {
		LogHelper.verbose2("CruxCapabilityHelper", "notifyCruxRateAccumData", packet);
		if (listeners.isEmpty()) {
			return;
		}
		log.post(new Runnable() {
			@Override
			public void run() {
				for (CadenceSensor.CadenceObserver listener : listeners) {
					listener.onFullReading(packet);
				}
			}
		});
	}

	@Override
	public void addObserver(CadenceObserver listener) {
		// An observer already present is not added twice.
		listeners.add(listener);
	}

	@Override
	public void removeObserver(CadenceObserver listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return "CruxCapabilityHelper []";
	}

}
