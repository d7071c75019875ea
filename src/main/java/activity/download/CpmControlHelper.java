/*
 * Handles a trainer's control-point replies: onPacket switches on each incoming packet's numeric
 * type, updates the shared ModeState (resistance mode, target value slots, status packet, spindown
 * result) while holding its lock, and then reports the outcome to the registered listeners. Every
 * notification is posted to MainHandler as a Runnable, so listener callbacks run later on that
 * handler and never while the lock is held. A spindown runs in two steps: a connection reply sets
 * the connected flag and announces the start, and a later info reply stores the result, clears the
 * flag and reports completion or failure. onConnected adds capabilities depending on the host's
 * bike model.
 */
package activity.download;

import app.bike.BikeModel;
import app.calibration.CalibrationBroadcaster;
import app.capability.InfoReader;
import app.capability.SensorMessages;
import app.capability.Marker;
import app.capability.ResistanceControl;
import app.capability.TrainerError;
import app.collections.ValueSlot;
import app.deviceinfo.SerialNumberPacket;
import app.log.LogHelper;
import app.packets.ConnectionPacket;
import app.packets.ErgModePacket;
import app.packets.ReadModePacket;
import app.packets.ResistanceModePacket;
import app.packets.ResistanceResponsePacket;
import app.packets.SetBikeTrainerPacket;
import app.packets.SimModePacket;
import app.packets.SpindownInfoPacket;
import app.packets.StandardModePacket;
import app.packets.WheelCircumferencePacket;
import app.packets.WindResistancePacket;
import app.packets.WindSpeedPacket;
import app.units.Factor;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class CpmControlHelper extends ControlPointHelper implements ResistanceControl
{	
	private static final Factor DEFAULT_FACTOR = Factor.of(2.07);
	
	private final static String TAG = "CPMCPW_Helper";

	/**
	 * Both listener sets are copy-on-write, so the posted Runnables can iterate them while other
	 * threads add or remove listeners; each loop walks a snapshot taken when the Runnable runs,
	 * not when it was posted.
	 */
	private final CopyOnWriteArraySet<ResistanceControl.SpindownListener> spindownListeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<ResistanceControl.ResponseListener> responseListeners = new CopyOnWriteArraySet<>();

	private final Context context;

	/**
	 * Per-connection trainer state. Every field is guarded by synchronizing on the owning helper's
	 * modeState instance.
	 */
	private static class ModeState
	{
		/**
		 * Set only by the spindown info reply (type 49) and kept until the next one replaces it.
		 */
		SpindownData spindownResult;

		/**
		 * True after a successful connection reply (type 52); the spindown info reply sets it back
		 * to false.
		 */
		boolean connected;

		/**
		 * Updated only by a successful mode read or mode-set reply; a failed reply leaves the
		 * previous mode in place.
		 */
		ResistanceMode mode;
		
		final ValueSlot ergTargets = new ValueSlot();

		final ValueSlot resistanceTargets = new ValueSlot();

		final ValueSlot gradeTargets = new ValueSlot();

		final ValueSlot rollingResistanceTargets = new ValueSlot();

		final ValueSlot simTargets = new ValueSlot();
		
		final ValueSlot windResistanceTargets = new ValueSlot();

		final ValueSlot windSpeedTargets = new ValueSlot();

		final ValueSlot powerTargets = new ValueSlot();

		final ValueSlot wheelCircumferenceTargets = new ValueSlot();
		
		/**
		 * Holds the last type 45 packet as received; storing it sends no notification.
		 */
		SerialNumberPacket statusPacket;
	}

	private final ModeState modeState = new ModeState();
	
	/**
	 * Immutable record of one spindown result, handed to SpindownListener.onSpindownComplete;
	 * version and serial stay null when no DeviceInfo helper is available.
	 */
	private static class SpindownData implements Marker
	{
		final int offset;

		final float temperature;

		final float time;
		
		final String version;
		
		final String serial;
		
		public float getTime()
		{
			return time;
		}
		
		@Override
		public String toString()
		{
			return "SpinDownResultImplem [offset=" + offset + ", temp=" + temperature + ", time=" + time + ", version=" + version + ", serial="
					+ serial + "]";
		}
		
		private SpindownData(int offset, float temperature, float time, String version, String serial)
		{
			this.offset = offset;
			this.temperature = temperature;
			this.time = time;
			this.version = version;
			this.serial = serial;
		}
	}

	/**
	 * Passes the host and a fixed integer to the base helper; the Context is kept for
	 * CalibrationBroadcaster when a spindown completes.
	 */
	public CpmControlHelper(ControlPointHost c, Context ctx)
	{
		super(c, 57349);
		context = ctx;
	}

	@Override
	protected void onConnected()
	{
		// The base class runs first, then capabilities are added on top of whatever it registered.
		super.onConnected();

		BikeModel model = getHost().getQuality();

		// Kickr-family models (as judged by isKickrFamily(true)) and KINETIC_IN_RIDE get the Kickr
		// capability; within that group every model except WAHOO_KICKR_BIKE also gets SpinDown.
		if (model.isKickrFamily(true) || model == BikeModel.KINETIC_IN_RIDE)
		{
			registerCapability(SensorMessages.MessageType.Kickr);
			if( model != BikeModel.WAHOO_KICKR_BIKE )
				registerCapability(SensorMessages.MessageType.SpinDown);
		}
	}

	@Override
	public void onPacket(Packet packet)
	{
		// All of ModeState is read and written only while holding the modeState lock. The notify
		// methods only post work, so holding the lock does not block on listeners.
		synchronized (modeState)
		{
			switch (packet.getType())
			{
			case 59:
				// On success the pending grade is committed before listeners hear about it; on
				// failure the grade slot is left untouched.
				if (((SetBikeTrainerPacket) packet).isSuccess())
				{
					modeState.gradeTargets.commitPending();
					notifySetGradeResponse(true);
				}
				else
				{
					notifySetGradeResponse(false);
				}
				break;
			case 66:
			{
				WheelCircumferencePacket _res = (WheelCircumferencePacket) packet;
				// The pending value is committed before the reply's flag is read, so the slot
				// changes even when the listener is told false; cases 67 and 68 follow the same
				// order.
				modeState.wheelCircumferenceTargets.commitPending();
				notifySetWheelCircumferenceResponse(_res.isSuccess());
			}
			break;
			case 67:
			{
				WindResistancePacket _res = (WindResistancePacket) packet;
				modeState.windResistanceTargets.commitPending();
				notifySetWindResistanceResponse(_res.isSuccess());
			}
			break;
			case 68:
			{
				WindSpeedPacket _res = (WindSpeedPacket) packet;
				modeState.windSpeedTargets.commitPending();
				notifySetWindSpeedResponse(_res.isSuccess());
			}
			break;
			case 55:
			{
				ReadModePacket _res = (ReadModePacket) packet;
				if (_res.isSuccess())
				{
					// The mode reported by the trainer is stored and passed on; a failed read
					// sends null as the mode.
					ResistanceMode mode = _res.getMode();
					modeState.mode = mode;
					notifyReadModeResponse(true, mode);
				}
				else
				{
					notifyReadModeResponse(false, null);
				}
			}
			break;
			case 73: // rolling resistance set
			{
				// Reports success without reading the packet or committing
				// rollingResistanceTargets, unlike type 61.
				notifySetRollingResistanceResponse(true);
			}
			break;
			case 64:
			{
				StandardModePacket _res = (StandardModePacket) packet;
				if (_res.isSuccess())
				{
					ResistanceMode mode = ResistanceControl.ResistanceMode.STANDARD;
					modeState.mode = ResistanceControl.ResistanceMode.STANDARD;

					// When the reply echoes a level, that echoed value becomes current; otherwise
					// the pending value sent earlier is committed. Types 60 and 58 apply the same
					// rule to resistance and ERG power.
					if( _res.hasLevel() )
					{
						modeState.powerTargets.setCurrent(_res.getLevel());
					}
					else
					{
						modeState.powerTargets.commitPending();
					}

					notifySetBikeTrainerModeResponse(true, mode);
				}
				else
				{
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
			case 60:
			{
				ResistanceModePacket _res = (ResistanceModePacket) packet;
				if (_res.isSuccess())
				{
					ResistanceMode mode = ResistanceControl.ResistanceMode.RESISTANCE;
					modeState.mode = ResistanceControl.ResistanceMode.RESISTANCE;

					if( _res.hasResistance() )
					{
						modeState.resistanceTargets.setCurrent(_res.getResistance());
					}
					else
					{
						modeState.resistanceTargets.commitPending();
					}

					notifySetBikeTrainerModeResponse(true, mode);
				}
				else
				{
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
			case 58:
			{
				ErgModePacket _res = (ErgModePacket) packet;
				if (_res.isSuccess())
				{
					ResistanceMode mode = ResistanceControl.ResistanceMode.ERG;
					modeState.mode = ResistanceControl.ResistanceMode.ERG;

					if( _res.hasPower() )
					{
						modeState.ergTargets.setCurrent(_res.getPower());
					}
					else
					{
						modeState.ergTargets.commitPending();
					}

					notifySetBikeTrainerModeResponse(true, mode);
				}
				else
				{
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
			case 62:
			{
				SimModePacket _res = (SimModePacket) packet;
				if (_res.isSuccess())
				{
					ResistanceMode mode = ResistanceControl.ResistanceMode.SIM;
					modeState.mode = ResistanceControl.ResistanceMode.SIM;

					// SIM replies carry no value, so the pending sim, rolling resistance and wind
					// resistance targets are committed together.
					modeState.simTargets.commitPending();
					modeState.rollingResistanceTargets.commitPending();
					modeState.windResistanceTargets.commitPending();

					notifySetBikeTrainerModeResponse(true, mode);
				}
				else
				{
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
			case 61:
			{
				ResistanceResponsePacket res = (ResistanceResponsePacket) packet;
				modeState.rollingResistanceTargets.commitPending();
				notifySetRollingResistanceResponse(res.isSuccess());
				break;
			}
			case 72: // grade set
			{
				// Commits and reports success unconditionally, unlike type 59, which checks
				// isSuccess first.
				modeState.gradeTargets.commitPending();
				notifySetGradeResponse(true);
				break;
			}
			case 45:
			{
				this.modeState.statusPacket = (SerialNumberPacket) packet;
			}
			break;
			case 52:
			{
				ConnectionPacket _res = (ConnectionPacket) packet;
				modeState.connected = _res.isSuccess();

				if (modeState.connected)
				{
					// A successful connection reply is what announces the start of a spindown; a
					// failed one reports CONNECTION_ERROR to spindown listeners.
					notifySpindownStarted();
				}
				else
				{
					notifySpindownFailed(TrainerError.CONNECTION_ERROR);
				}
			}
			break;
			case 49:
			{
				SpindownInfoPacket _res = (SpindownInfoPacket) packet;

				// Serial number and firmware revision come from the host's DeviceInfo helper when
				// one is registered; otherwise both stay null.
				InfoReader dir = (InfoReader) getHost().getHelperFor(SensorMessages.MessageType.DeviceInfo);
				String serial = null;
				String version = null;
				if(dir != null)
				{
					serial = dir.readInfo(InfoReader.InfoField.SERIAL_NUMBER);
					version = dir.readInfo(InfoReader.InfoField.FIRMWARE_REVISION);
				}
				
				modeState.spindownResult = new SpindownData(_res.getOffset(), _res.getTemperature(), _res.getTime(),version,serial);
				// Clearing the flag ends the spindown, so a new one needs another successful
				// connection reply.
				modeState.connected = false;

				// Only both values being exactly zero counts as failure: time 0.0 with temperature
				// 0.0 reports CONTINUED_SPEEDUP_DURING_SPINDOWN, while time 0.0 with temperature
				// 21.5 still reports completion.
				if (_res.getTime() == 0.0f && _res.getTemperature() == 0.0f)
				{
					notifySpindownFailed(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
				}
				else
				{
					notifySpindownComplete(modeState.spindownResult);
				}
			}
			break;
			default:
				break;
			}
		}
	}

	@Override
	public float getPower()
	{
		synchronized (modeState)
		{
			// Read under the same lock onPacket uses; with no current value it returns
			// Float.MIN_VALUE, which is the smallest positive float, not a negative number.
			if (!modeState.wheelCircumferenceTargets.hasCurrent())
			{
				return Float.MIN_VALUE;
			}

			return (Float) modeState.wheelCircumferenceTargets.getCurrent();
		}
	}

	@Override
	protected void clearListeners()
	{
		// Only the two local listener sets are emptied here.
		spindownListeners.clear();
		responseListeners.clear();
	}
	
	private void notifyReadModeResponse(boolean success, ResistanceMode Mode)
	{
		LogHelper.info3(TAG, "notifyReadModeResponse", success, Mode);

		// With no listeners nothing is posted; the log line is still written. Every notify method
		// below follows this log, check, post order.
		if (responseListeners.isEmpty())
		{
			return;
		}

		// success and Mode are captured by the Runnable, so listeners see the values from the
		// moment of the reply even though they run later.
		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onReadModeResponse(success, Mode);
				}
			}
		});
	}

	/**
	 * Shared by the standard, resistance, ERG and SIM replies; Mode is null whenever success is
	 * false.
	 */
	private void notifySetBikeTrainerModeResponse(boolean success, ResistanceMode Mode)
	{
		LogHelper.info3(TAG, "notifySetBikeTrainerModeResponse", success, Mode);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetModeResponse(success, Mode);
				}
			}
		});
	}

	private void notifySetGradeResponse(boolean success)
	{
		LogHelper.info2(TAG, "notifySetGradeResponse", success);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetGradeResponse(success);
				}
			}
		});
	}

	private void notifySetRollingResistanceResponse(boolean success)
	{
		LogHelper.info2(TAG, "notifySetRollingResistanceResponse", success);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetRollingResistanceResponse(success);
				}
			}
		});
	}

	private void notifySetWheelCircumferenceResponse(boolean success)
	{
		LogHelper.info2(TAG, "notifySetWheelCircumferenceResponse", success);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetWheelCircumferenceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindResistanceResponse(boolean success)
	{
		LogHelper.info2(TAG, "notifySetWindResistanceResponse", success);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetWindResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindSpeedResponse(boolean success)
	{
		LogHelper.info2(TAG, "notifySetWindSpeedResponse", success);

		if (responseListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ResponseListener l : responseListeners)
				{
					l.onSetWindSpeedResponse(success);
				}
			}
		});
	}

	/**
	 * Called from onPacket while the modeState lock is held, which is acceptable because it only
	 * posts work.
	 */
	private void notifySpindownStarted()
	{
		LogHelper.info(TAG, "notifySpindownStarted");

		if (spindownListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (SpindownListener l : spindownListeners)
				{
					l.onSpindownStarted();
				}
			}
		});
	}

	private void notifySpindownComplete(final SpindownData data)
	{
		LogHelper.info2(TAG, "notifySpindownComplete", data);

		if (spindownListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The spindown time is recorded before listeners are called and only when at least
				// one listener exists; the cast truncates toward zero, so a time of 12.9 is stored
				// as 12.
				CalibrationBroadcaster.recordSpindownTime(context, getHost().getQuality(), (long) data.getTime());
				for (SpindownListener l : spindownListeners)
				{
					l.onSpindownComplete(data);
				}
			}
		});
	}

	/**
	 * Used both for a failed connection reply and for an all-zero spindown result; the error value
	 * tells listeners which one occurred.
	 */
	private void notifySpindownFailed(TrainerError _err)
	{
		LogHelper.info2(TAG, "notifySpindownFailed", _err);

		if (spindownListeners.isEmpty())
		{
			return;
		}

		MainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (SpindownListener l : spindownListeners)
				{
					l.onSpindownFailed(_err);
				}
			}
		});
	}
}
