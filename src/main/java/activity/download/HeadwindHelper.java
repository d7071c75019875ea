/*
 * Tracks a device's mode, fan speed and six configuration values, and passes each status, report,
 * set and reset reply on to listeners. On connect it registers the Headwind capability and
 * requests the configuration. Each handled packet type is cast to its packet class, and under the
 * configState lock a successful reply overwrites the cached fields before listeners are notified.
 * A failed reply leaves the cache as it is, so listeners receive the last known values, which stay
 * null until a success arrives. Notifications are posted to MainHandler and iterate a
 * copy-on-write listener set.
 */
package activity.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.capability.SensorMessages;
import app.log.LogHelper;
import app.packet.headwind.ConfigurationReportPacket;
import app.packet.headwind.ConfigurationSetPacket;
import app.packet.headwind.FanSpeedReportPacket;
import app.packet.headwind.FanSpeedSetPacket;
import app.packet.headwind.ModeReportPacket;
import app.packet.headwind.ModeSetPacket;
import app.packet.headwind.ResetConfigurationPacket;
import app.packet.headwind.StatusPacket;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HeadwindHelper extends ControlPointHelper {
	
	public interface HeadwindListener {
		
		void onConfiguration(int result, @Nullable Integer value1, @Nullable Integer value2, @Nullable Integer value3,
				@Nullable Integer value4, @Nullable Integer value5, @Nullable Integer value6);
		
		void onFanSpeedPercent(int result, @Nullable Double fanSpeedPercent);
		
		void onMode(int result, @Nullable Integer mode);
		
		void onResetConfiguration(boolean success);
	}
	
	/**
	 * Cached device state, also used as the lock in onPacket; each field stays null until a
	 * matching successful packet arrives.
	 */
	private class ConfigurationState {

		Integer mode;
		
		Double fanSpeed;
		
		Integer value1;
		Integer value2;
		Integer value3;
		Integer value4;
		Integer value5;
		Integer value6;
	}
	
	private final CopyOnWriteArraySet<HeadwindListener> listeners = new CopyOnWriteArraySet<HeadwindListener>();

	private final ConfigurationState configState = new ConfigurationState();
	
	public HeadwindHelper(@NonNull ControlPointHost charConfig) {
		super(charConfig, 57400);
	}
	
	@Override
	protected void onConnected() {
		// The base connection handling runs before this helper registers its capability or sends a
		// request.
		super.onConnected();

		registerCapability(SensorMessages.MessageType.Headwind);
		
		// The request's success result is ignored here; the configuration values reach listeners
		// later through onPacket.
		sendGetConfiguration();
	}

	@Override
	public void onPacket(@NonNull Packet packet) {
		
		switch (packet.getType()) {
		case 302: {
			// Status packets are not checked for success here: both fan speed and mode are
			// overwritten and reported with result 0, one notification for each.
			synchronized (configState) {
				StatusPacket p = (StatusPacket) packet;
				this.configState.fanSpeed = p.getFanSpeedPercent();
				this.configState.mode = p.getMode();
				notifyFanSpeedPercent(0, this.configState.fanSpeed);
				notifyMode(0, this.configState.mode);
			}
			break;				
		}
		case 275: {
			synchronized (configState) {
				FanSpeedReportPacket p = (FanSpeedReportPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.fanSpeed = p.getFanSpeedPercent();
				}
				// Result codes follow one pattern across the cases: status gives 0, set replies
				// give 1 on success and 2 on failure, and report replies give 3 and 4. On failure
				// the previously cached value is sent.
				notifyFanSpeedPercent(success ? 3 : 4, this.configState.fanSpeed);
			}
			break;
		}
		case 276: {
			synchronized (configState) {
				FanSpeedSetPacket p = (FanSpeedSetPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.fanSpeed = p.getFanSpeedPercent();
				}
				notifyFanSpeedPercent(success ? 1 : 2, this.configState.fanSpeed);
			}
			break;
		}
		case 280: {
			synchronized (configState) {
				ModeReportPacket p = (ModeReportPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.mode = p.getMode();
				}
				notifyMode(success ? 3 : 4, this.configState.mode);
			}
			break;
		}
		case 281: {
			synchronized (configState) {
				ModeSetPacket p = (ModeSetPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.mode = p.getMode();
				}
				notifyMode(success ? 1 : 2, this.configState.mode);
			}
			break;
		}
		case 277: {
			synchronized (configState) {
				ConfigurationReportPacket p = (ConfigurationReportPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.value1 = p.getValue1();
					this.configState.value2 = p.getValue2();
					this.configState.value3 = p.getValue3();
					this.configState.value4 = p.getValue4();
					this.configState.value5 = p.getValue5();
					this.configState.value6 = p.getValue6();
				}
				// All six values come from one packet, so a successful report replaces them
				// together and listeners see a consistent set.
				notifyConfiguration(success ? 3 : 4, 
						this.configState.value1, 
						this.configState.value2, 
						this.configState.value3, 
						this.configState.value4, 
						this.configState.value5, 
						this.configState.value6);
			}
			break;
		}
		case 278: {
			synchronized (configState) {
				ConfigurationSetPacket p = (ConfigurationSetPacket) packet;
				boolean success = p.isSuccess();
				if (success) {
					this.configState.value1 = p.getValue1();
					this.configState.value2 = p.getValue2();
					this.configState.value3 = p.getValue3();
					this.configState.value4 = p.getValue4();
					this.configState.value5 = p.getValue5();
					this.configState.value6 = p.getValue6();
				}
				notifyConfiguration(success ? 1 : 2, 
						this.configState.value1, 
						this.configState.value2, 
						this.configState.value3, 
						this.configState.value4, 
						this.configState.value5, 
						this.configState.value6);
			}
			break;
		}
		case 279: {
			// A reset reply neither touches the cache nor takes the lock; cached values remain
			// until a later report or set packet replaces them.
			ResetConfigurationPacket p = (ResetConfigurationPacket) packet;
			notifyResetConfiguration(p.isSuccess());
			break;
		}
		}
	}
	
	public void notifyConfiguration(final int result,
			final @Nullable Integer value1,
			final @Nullable Integer value2,
			final @Nullable Integer value3,
			final @Nullable Integer value4,
			final @Nullable Integer value5,
			final @Nullable Integer value6) {
		LogHelper.verbose3("Headwind_Helper", "notifyConfiguration", result, "[" + value1 + ", " + value2 + ", " + value3 + ", " + value4 + ", " + value5 + ", " + value6 + "]");
		
		if (listeners.isEmpty())
			return;
		
		// The values are captured as final parameters, so the posted Runnable delivers them as
		// they were when onPacket held the lock.
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HeadwindListener listener : listeners) {
					listener.onConfiguration(result, value1, value2, value3, value4, value5, value6);
				}
			}
		});
	}
	
	public void notifyFanSpeedPercent(final int result, final @Nullable Double fanSpeedPercent) {
		LogHelper.verbose3("Headwind_Helper", "notifyFanSpeedPercent", result, fanSpeedPercent);
		
		// With no listeners nothing is posted, and the reading is not queued for listeners added
		// later.
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HeadwindListener listener : listeners) {
					listener.onFanSpeedPercent(result, fanSpeedPercent);
				}
			}
		});
	}
	
	public void notifyMode(final int result, final @Nullable Integer mode) {
		LogHelper.verbose3("Headwind_Helper", "notifyMode", result, mode);
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HeadwindListener listener : listeners) {
					listener.onMode(result, mode);
				}
			}
		});
	}
	
	public void notifyResetConfiguration(final boolean success) {
		LogHelper.verbose("Headwind_Helper", "notifyResetConfiguration");
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HeadwindListener listener : listeners) {
					listener.onResetConfiguration(success);
				}
			}
		});
	}
	
	public boolean sendGetConfiguration() {
		LogHelper.debug("Headwind_Helper", "sendGetConfiguration");
		// Returns only the success of the executeCommand result. The 277 passed here is the same
		// type number that onPacket handles as ConfigurationReportPacket.
		return executeCommand(ConfigurationReportPacket.getConfigurationRequest(), 277).isSuccess();
	}

	/**
	 * The set ignores duplicate registrations; a listener added after connect misses earlier
	 * replies, because nothing is replayed from the cache.
	 */
	public void addListener(@NonNull HeadwindListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
