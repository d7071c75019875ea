/*
 * Receives workout packets from a connected device, keeps the latest workout status and any
 * running sample transfer in WorkoutState, and passes results on to a WorkoutRecorder and to
 * listeners. onPacket dispatches by packet type. Status and V1 data go straight to notify methods,
 * and V2 workout data and deletion lists are handed to StdBlobCodec receivers. Sample packets feed
 * the TransferHelper that a successful transfer-start response creates. On a decoding or sequence
 * error, that helper sends a stop request, reports the result and clears itself. In onPacket,
 * every access to WorkoutState synchronizes on transferState.
 */
package bfile;

import activity.download.MainHandler;
import connection.BaseConnectionParams;

import app.capability.SensorMessages;

import app.status.SetWorkoutStatusResult;
import app.status.RemoteWorkoutCmd;
import app.status.RemoteWorkoutCmdResult;
import app.status.TransferStartResult;
import app.status.TransferStopResult;
import app.status.WorkoutSample;
import app.status.WorkoutStatus;

import activity.download.CharacteristicHelper;
import activity.download.ControlPointHelper;

import app.collections.FeatureFlags;

import app.log.LogHelper;
import log.Logger;

import blob.Blob;
import blob.BlobFlags;
import blob.BlobResult;
import blob.BlobTransfer;
import blob.StdBlobCodec;
import blob.StdBlobRsp;

import workout.DeletionsCodec;
import workout.DisplayValuesCodec;
import workout.RemoteCmdCodec;
import workout.RemoteCmdEventPacket;
import workout.SamplesCodec;
import workout.StopTransferCodec;
import workout.TransferStartCodec;
import workout.WorkoutDataV1Codec;
import workout.WorkoutDataV2Codec;
import workout.WorkoutStatusCodec;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class WorkoutHelper extends ControlPointHelper implements SensorMessages {

	/**
	 * A host that can also hand out other characteristic helpers by class; getWorkoutListener uses
	 * it to find the WorkoutRecorder.
	 */
	public interface WorkoutContext extends ControlPointHelper.ControlPointHost {

		public CharacteristicHelper getService(Class<?> cls);
	}

	/**
	 * status holds the last workout status received, and transfer holds the active sample
	 * transfer, or null when none is running.
	 */
	private static class WorkoutState {

		WorkoutStatus status;

		TransferHelper transfer;
	}

	/**
	 * A non-static inner class, so its error paths can send stop requests, notify listeners and
	 * clear transferState.transfer on the enclosing helper.
	 */
	private class TransferHelper extends BlobTransfer {

		final int workoutId;

		final int timeOffset;

		/**
		 * Running baseline: decodeSamples decodes each blob against it, and every decoded sample
		 * then replaces it.
		 */
		SamplesCodec.SampleState lastSample;

		final boolean partial;

		public TransferHelper(int workoutId, long workoutStartMs, int timeOffset, boolean partial) {
			this.workoutId = workoutId;
			// The first baseline is the workout start moved back by timeOffset seconds; for
			// example, a start of 1,000,000 ms with an offset of 30 gives 970,000 ms.
			this.lastSample = new SamplesCodec.SampleState(workoutStartMs - timeOffset*1000);
			this.timeOffset = timeOffset;
			this.partial = partial;
		}

		@Override
		protected String getLogTag() {
			return "BWorkoutHelper";
		}

		/**
		 * Each decoded sample is reported and then becomes the baseline for the next, so the loop
		 * order matters. A null result means decoding failed. The transfer is then stopped on the
		 * device, DECODING_ERROR is reported, and this helper is dropped, so later sample packets
		 * are logged as unexpected.
		 */
		@Override
		protected void onSmallBlob(Blob blob) {
			AbstractCollection<SamplesCodec.SampleState> samples = SamplesCodec.decodeSamples(blob, lastSample, timeOffset, partial);
			if (samples != null) {
				for (SamplesCodec.SampleState sample : samples) {
					notifyWorkoutSample(workoutId, sample);
					lastSample = sample;
				}
			} else {
				Logger.error("BWorkoutHelper", "onSmallBlob samples decoding error");
				sendStopTransferWorkoutSamples(workoutId);
				notifyStopTransferRsp(workoutId, TransferStopResult.DECODING_ERROR);
				transferState.transfer = null;
			}
		}

		/**
		 * Sends a stop request and reports DECODING_ERROR but leaves transferState.transfer set;
		 * the stop-response case in onPacket clears it.
		 */
		@Override
		protected void onTimeout() {
			sendStopTransferWorkoutSamples(workoutId);
			notifyStopTransferRsp(workoutId, TransferStopResult.DECODING_ERROR);
		}

		/**
		 * Same teardown as a decoding failure, but the reported result is OUT_OF_SEQUENCE.
		 */
		@Override
		protected void onOutOfSequence(blob.Packet blob, int outOfSequence) {
			Logger.error("BWorkoutHelper", "onOutOfSequence");
			sendStopTransferWorkoutSamples(workoutId);
			notifyStopTransferRsp(workoutId, TransferStopResult.OUT_OF_SEQUENCE);
			transferState.transfer = null;
		}
	}

	private final BaseConnectionParams dataCache = new BaseConnectionParams();

	private final WorkoutState transferState = new WorkoutState();

	/**
	 * A copy-on-write set, so each posted runnable iterates a snapshot unaffected by a concurrent
	 * clearListeners call.
	 */
	private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

	public WorkoutHelper(WorkoutContext context) {
		super(context, 57372);
	}

	/**
	 * Looks up the recorder through the host by class; callers treat null as "no recorder" and
	 * skip recording.
	 */
	private WorkoutRecorder getWorkoutListener() {
		return (WorkoutRecorder) getHost().getService(WorkoutRecorder.class);
	}
	
	/**
	 * For each blob handed over, decodes the data with CruxBoltWorkoutData and notifies with the
	 * blob id as the workout id; the answer is OK after every decode.
	 */
	private final StdBlobCodec workoutDataV2Receiver = new StdBlobCodec() {

		@Override
		protected String getLogTag() {
			return "BWorkoutHelper-WorkoutDataV2Receiver";
		}

		@Override
		protected BlobResult onBlob(int id, int scope, Blob blob) {
			CruxBoltWorkoutData workoutData = CruxBoltWorkoutData.decode(blob.getData());
			Logger.debug("BWorkoutHelper-WorkoutDataV2Receiver", "onBlob", workoutData);
			notifyWorkoutDataV2(id, workoutData);
			return BlobResult.OK;
		}
	};
	
	/**
	 * Turns a deletions blob into the list of removed workout ids; a failed decode answers FAILED
	 * and notifies nobody.
	 */
	private final StdBlobCodec deletionsReceiver = new StdBlobCodec() {

		@Override
		protected String getLogTag() {
			return "BWorkoutHelper-DeletionsReceiver";
		}

		@Override
		protected BlobResult onBlob(int id, int scope, Blob blob) {
			DeletionsCodec.DeletionsRequest deletionsRequest = DeletionsCodec.decode(blob.getData());
			if (deletionsRequest == null) {
				Logger.error("BWorkoutHelper-DeletionsReceiver", "onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
				return BlobResult.FAILED;
			}
			Logger.debug("BWorkoutHelper-DeletionsReceiver", "onBlob", deletionsRequest);
			int[] ids = deletionsRequest.deletedIds;
			notifyDeletedWorkouts(ids);
			return BlobResult.OK;
		}
	};
	
	/**
	 * Logs only the number of ids; like the other notify methods, it returns when no listener is
	 * registered and otherwise hands delivery to MainHandler.post.
	 */
	private void notifyDeletedWorkouts(final int[] ids) {
		Logger.debug("BWorkoutHelper", "notifyDeletedWorkouts", ids.length);
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyRemoteWorkoutCmdEvent(int cmd) {
		Logger.debug("BWorkoutHelper", "notifyRemoteWorkoutCmdEvent", RemoteWorkoutCmd.nameOf(cmd));
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyRemoteWorkoutCmdRsp(int cmd, int result) {
		Logger.debug("BWorkoutHelper", "notifyRemoteWorkoutCmdRsp", RemoteWorkoutCmd.nameOf(cmd), RemoteWorkoutCmdResult.nameOf(result));

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifySetDisplayValuesRsp(int workoutId, int result) {
		Logger.debug("BWorkoutHelper", "notifySetDisplayValuesRsp", workoutId, BlobFlags.describe(result));

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifySetWorkoutStatusRsp(SetWorkoutStatusResult result) {
		Logger.debug("BWorkoutHelper", "notifySetWorkoutStatusRsp", result);

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyStartTransferRsp(int workoutId, long startTs, TransferStartResult result) {
		Logger.debug("BWorkoutHelper", "notifyStartTransferRsp", workoutId, startTs, result);

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyStopTransferRsp(int workoutId, TransferStopResult result) {
		Logger.debug("BWorkoutHelper", "notifyStopTransferRsp", workoutId, result);

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	/**
	 * The recorder is fed before the listener check, so V1 data is recorded even when no listener
	 * is registered.
	 */
	private void notifyWorkoutDataV1(int workoutId, CruxDataType type, CruxAvgType avgType, Integer timestampUtc, Double value) {
		Logger.debug("BWorkoutHelper", "notifyWorkoutDataV1", workoutId, type, avgType, value);

		WorkoutRecorder recorder = getWorkoutListener();
		if (recorder != null) {
			recorder.recordV1(workoutId, type, avgType, timestampUtc, value);
		}
		if (listeners.isEmpty()){
			return;
		}

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}
	
	private void notifyWorkoutDataV2(int workoutId, CruxBoltWorkoutData workoutData) {
		Logger.debug("BWorkoutHelper", "notifyWorkoutDataV2", workoutId, workoutData);
		
		if (listeners.isEmpty())
			return;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}
	
	private void notifyWorkoutDataV2Rsp(int workoutId, int result) {
		Logger.debug("BWorkoutHelper", "notifyWorkoutDataV2Rsp", workoutId, BlobFlags.describe(result));
		
		if (listeners.isEmpty())
			return;
		
		// Counts flag values 0 and 1 as success; for example, a result of 1 gives true and 2 gives
		// false. This is computed only when a listener exists.
		final boolean success = result == 0 || result == 1;
		
		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyWorkoutSample(int workoutId, WorkoutSample sample) {
		Logger.debug("BWorkoutHelper", "notifyWorkoutSample", workoutId, workoutId, sample);

		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	/**
	 * Also feeds the recorder before the listener check. The status case in onPacket calls this
	 * while holding the transferState lock, so recordStatus runs under that lock.
	 */
	private void notifyWorkoutStatus(WorkoutStatus status) {
		Logger.debug("BWorkoutHelper", "notifyWorkoutStatus", status);
		WorkoutRecorder recorder = getWorkoutListener();
		if (recorder != null) {
			recorder.recordStatus(status);
		}
		if (listeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}


	//////////////////////////////////////////////////////////////////
	// ControlPointHelper
	//////////////////////////////////////////////////////////////////

	@Override
	protected void onConnected() {
		Logger.debug("BWorkoutHelper", "onDeviceConnected");
		super.onConnected();
		// Registration depends on the SDK feature flag; the status request below is sent either
		// way.
		if (FeatureFlags.isSdkFeatureEnabled(16)) {
		registerCapability(MessageType.BoltWorkout);
		} else {
			Logger.error("BWorkoutHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
		}
		// The reply comes back as a GetWorkoutStatusRsp and is stored through the status case of
		// onPacket.
		sendGetWorkoutStatus();
	}

	/**
	 * Dispatches on packet type, and each case casts the packet to the class for that type, so a
	 * type mapped to the wrong class throws ClassCastException. Unlisted types are ignored.
	 */
	@Override
	public void onPacket(final Packet packet) {
		final int packetType = packet.getType();

		switch (packetType) {
		case 157: {
			final WorkoutStatusCodec.GetWorkoutStatusRsp rsp =
				(WorkoutStatusCodec.GetWorkoutStatusRsp)packet;

			synchronized (transferState) {
				// The status is stored and reported under the same lock, so a concurrent change to
				// transferState cannot interleave with them.
				transferState.status = rsp;
				notifyWorkoutStatus(rsp);
			}

			break;
		}
		case 158: {
			final WorkoutStatusCodec.SetWorkoutStatusRsp rsp =
				(WorkoutStatusCodec.SetWorkoutStatusRsp)packet;

			notifySetWorkoutStatusRsp(rsp.getResult());

			break;
		}
		case 159: {
			final WorkoutDataV1Codec.WorkoutDataV1Packet pkt =
				(WorkoutDataV1Codec.WorkoutDataV1Packet)packet;

			int workoutId = pkt.getWorkoutId();
			CruxDataType type = pkt.getDataType();
			CruxAvgType avgType = pkt.getAvgType();
			Integer timestampUtc = pkt.getTimestampUtc();
			Double value = pkt.getValue();

			notifyWorkoutDataV1(workoutId, type, avgType, timestampUtc, value);

			break;
		}
		case 321: {
			WorkoutDataV2Codec.WorkoutDataV2Packet pkt =
				(WorkoutDataV2Codec.WorkoutDataV2Packet)packet;
			
			// Only the blob is passed; workoutDataV2Receiver's onBlob does the decoding and
			// notifying.
			workoutDataV2Receiver.receive(pkt.getBlob());
			break;
		}
		
		case 160: {
			final TransferStartCodec.TransferStartRsp rsp = (TransferStartCodec.TransferStartRsp)packet;
			final int workoutId = rsp.getWorkoutId();
			final long workoutStartMs = rsp.getWorkoutStartMs();
			final int timeOffset = rsp.getTimeOffset();
			final TransferStartResult result = rsp.getResult();
			// Only an OK result creates a TransferHelper, replacing any previous one; listeners
			// are told every result, OK or not.
			if (result == TransferStartResult.OK) {
				synchronized (transferState) {
					Logger.debug("BWorkoutHelper", "processPacket creating TransferHelper", workoutId);
					transferState.transfer = new TransferHelper(workoutId, workoutStartMs, timeOffset, rsp.isPartial());
				}
			}
			notifyStartTransferRsp(workoutId, workoutStartMs, result);
			break;
		}
		case 162: {
			SamplesCodec.SamplesPacket samplePacket = (SamplesCodec.SamplesPacket)packet;
			synchronized (transferState) {
				BlobTransfer transfer = transferState.transfer;
				// Samples that arrive with no active transfer, for example after a stop or a
				// decoding error, are logged and dropped.
				if (transfer != null) {
					transfer.onSamplesPacket(samplePacket);
				} else {
					Logger.error("BWorkoutHelper", "processPacket samples unexpected BWorkoutSamplePacket", samplePacket);
				}
			}
			break;
		}
		case 161: {
			final StopTransferCodec.StopTransferRsp rsp = (StopTransferCodec.StopTransferRsp)packet;
			final int workoutId = rsp.getWorkoutId();
			synchronized (transferState) {
				Logger.debug("BWorkoutHelper", "processPacket deleting TransferHelper");
				// Any stop response clears the transfer, whatever its workout id or result.
				transferState.transfer = null;
			}
			notifyStopTransferRsp(workoutId, rsp.getResult());
			break;
		}
		case 232: {
			RemoteCmdEventPacket pkt = (RemoteCmdEventPacket)packet;
			notifyRemoteWorkoutCmdEvent(pkt.getCmd());
			break;
		}
		case 329: {
			RemoteCmdCodec.RemoteCmdPacket pkt = (RemoteCmdCodec.RemoteCmdPacket)packet;
			notifyRemoteWorkoutCmdRsp(pkt.getCmd(), pkt.getResult());
			break;
		}
		
		case 322: {
			WorkoutDataV2Codec.WorkoutDataV2Rsp rsp = (WorkoutDataV2Codec.WorkoutDataV2Rsp)packet;
			
			StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
			int stdBlobFlags = stdBlobRsp.getFlags();
			// The blob id and the raw flags are forwarded; notifyWorkoutDataV2Rsp decides which
			// flag values count as success.
			notifyWorkoutDataV2Rsp(stdBlobRsp.getId(), stdBlobFlags);
			break;
		}
		
		case 216: {
			DeletionsCodec.DeletionsPacket pkt = (DeletionsCodec.DeletionsPacket)packet;
			
			// Unlike the V2 data case, the whole packet is handed to the receiver.
			deletionsReceiver.receive(pkt);
			
			break;
		}
		
		case 217: {
			// The cast is used only for logging; the acknowledgement changes no state.
			Logger.debug("BWorkoutHelper", "processPacket ignoring", (DeletionsCodec.DeletionsAck)packet);
			break;
		}

		case 231: {
			DisplayValuesCodec.DisplayValuesPacket pkt = (DisplayValuesCodec.DisplayValuesPacket)packet;
			StdBlobRsp stdBlobRsp = pkt.getStdBlobRsp();

			int flags = stdBlobRsp.getFlags();
			// Only flag values 0, 2 and 3 are reported; any other value is dropped with no log.
			if (flags == 0 ||
					flags == 2 ||
					flags == 3) {
				int workoutId = stdBlobRsp.getId();
				notifySetDisplayValuesRsp(workoutId, flags);
			}
			break;
		}

		default:
			break;
		}
	}


	@Override
	protected WorkoutContext getHost() {
		// The cast holds because the constructor only accepts a WorkoutContext and passes it to
		// the superclass as the host.
		return (WorkoutContext) super.getHost();
	}

	//////////////////////////////////////////////////////////////////
	// Commands
	//////////////////////////////////////////////////////////////////

	public boolean sendGetWorkoutStatus() {
		Logger.debug("BWorkoutHelper", "sendGetWorkoutStatus");
		// Returns only whether executeCommand reported success; the status itself arrives later
		// through onPacket.
		return executeCommand(WorkoutStatusCodec.request(), 157).isSuccess();
	}

	public boolean sendStopTransferWorkoutSamples(int workoutId) {
		Logger.debug("BWorkoutHelper", "sendStopTransferWorkoutSamples", workoutId);
		// Does not clear the transfer itself; the transfer is cleared when the matching stop
		// response is handled in onPacket.
		return executeWriteCommand(StopTransferCodec.request(workoutId), 161, workoutId).isSuccess();
	}

	@Override
	protected void clearListeners() {
		// Clears only the listener set; the WorkoutRecorder from the host still receives V1 data
		// and status.
		listeners.clear();
	}

}
