/*
 * Tracks the Wi-Fi state a connected device reports and relays it to status listeners. onPacket
 * dispatches incoming packets by type. Network data and name responses are merged per network id
 * in the shared WifiState, and status responses update the current connection status. Scan,
 * connect, forget, allow and hidden-connect responses go straight to notify methods. Every read or
 * write of WifiState happens while holding the WifiState monitor, and each notify method logs,
 * returns when no listener is registered, and otherwise hands its work to MainHandler.post.
 */
package bfile;

import activity.download.MainHandler;
import app.capability.SensorMessages;

import app.status.DeveloperFieldDefinition;
import app.status.DfuWorkerGen3;
import app.status.ScanOutcome;
import app.status.WifiConnectResult;
import app.status.SimpleResult;
import app.status.SuccessResult;

import activity.download.ControlPointHelper;

import app.collections.FeatureFlags;

import app.log.TagLogger;

import app.wifi.AllowWifiPacket;
import app.wifi.ConnectHiddenWifiCodec.ConnectHiddenRsp;
import app.wifi.ConnectWifiCodec.ConnectWifiRsp;
import app.wifi.ForgetWifiPacket.ForgetWifiRsp;
import app.wifi.StartWifiScanPacket.StartWifiScanRsp;
import app.wifi.StopWifiScanPacket.StopWifiScanRsp;
import app.wifi.WifiNetworkDataPacket.WifiNetworkDataRsp;
import app.wifi.WifiNetworkNamePacket.WifiNetworkNameRsp;
import app.wifi.WifiStatusPacket;
import app.wifi.WifiStatusPacket.WifiStatusRsp;

import blob.BlobFlags;
import blob.StdBlobRsp;

import network.NetworkStateFlags;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import android.util.SparseArray;

public class WifiHelper extends ControlPointHelper implements SensorMessages {

	/**
	 * Collects the two halves of a scanned network, its data response and its name response, which
	 * arrive as separate packets carrying the same id; the network is reported only once both are
	 * set.
	 */
	private static class WifiNetworkImpl implements DfuWorkerGen3 {

		final int networkId;

		WifiNetworkDataRsp dataPacket;
		WifiNetworkNameRsp namePacket;

		public WifiNetworkImpl(int networkId) {
			this.networkId = networkId;
		}

		@Override
		public String toString() {
			return "WifiNetworkImplem [id=" + networkId + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket +"]";
		}
	}

	/**
	 * Pairs the latest status packet with the SSID of the connected network; the SSID is dropped
	 * when a status says not connected, and both fields are reset on disconnect.
	 */
	private static class WifiStatusImpl implements DeveloperFieldDefinition {

		String ssid;
		WifiStatusRsp statusPacket;

		/**
		 * A name packet for the connected network can arrive before any status packet; this check
		 * keeps a status notification from going out with only an SSID set.
		 */
		boolean hasStatus() {
			return statusPacket != null;
		}

		@Override
		public String toString() {
			return "WifiStatusImplem [ssid=" + ssid + " " + statusPacket + "]";
		}
	}

	/**
	 * Shared mutable state, guarded by synchronizing on this instance. networks is filled by scan
	 * results and emptied when a scan stops or Wi-Fi is reported off. ssids is read by
	 * hidden-connect id when that response arrives; a missing entry yields null and an error log.
	 */
	private static class WifiState {

		final Map<Integer, WifiNetworkImpl> networks = new HashMap<>();

		final WifiStatusImpl status = new WifiStatusImpl();

		final SparseArray<String> ssids = new SparseArray<>();
	}

	private static final TagLogger log = new TagLogger("BWifiHelper");

	private final WifiState state = new WifiState();

	/**
	 * A copy-on-write set, so each posted runnable iterates a snapshot and is not disturbed by a
	 * concurrent clearListeners call.
	 */
	private final CopyOnWriteArraySet<Object> statusListeners = new  CopyOnWriteArraySet<>();

	public WifiHelper(ControlPointHost host) {
		super(host, 57368);
	}

	/**
	 * Same shape as the other notify methods: log first, skip when no listener is registered,
	 * otherwise hand delivery to MainHandler.post instead of running it inline.
	 */
	private void notifyAllowed(final boolean allowed) {
		log.verbose("notifyAllowedRsp", allowed);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	/**
	 * The id and ssid come from the ssids lookup in onPacket, and res is non-null here because the
	 * caller checks it before calling.
	 */
	private void notifyConnectHiddenWifi(final int networkId, final String ssid, final WifiConnectResult res) {
		log.verbose("notifyConnectHiddenWifiRsp", networkId, res);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyConnect(final DfuWorkerGen3 network, final WifiConnectResult res) {
		log.verbose("notifyConnectRsp", res);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyForget(final DfuWorkerGen3 network, final ScanOutcome res) {
		log.verbose("notifyForgetRsp", res);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyStartWifiScan(final SimpleResult res) {
		log.verbose("notifyStartWifiScanRsp", res);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyStopWifiScan(final SuccessResult res) {
		log.verbose("notifyStopWifiScanRsp", res);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	/**
	 * Called from onPacket while the WifiState lock is held; only the post happens under the lock.
	 */
	private void notifyUpdateWifiNetwork(final DfuWorkerGen3 network) {
		log.verbose("notifyUpdateWifiNetwork", network);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
				if (iterator.hasNext()) {
					// no listener callback is available
					throw new NullPointerException();
				}
			}
		});
	}

	private void notifyWifiStatus(final DeveloperFieldDefinition status) {
		log.verbose("notifyWifiStatus", status);

		if (statusListeners.isEmpty())
			return;

		MainHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<Object> iterator = statusListeners.iterator();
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
		log.info("onDeviceConnected");
		super.onConnected();
		// The capability is registered only when the SDK feature flag is on; otherwise an error is
		// logged, but the status request below is sent in both cases.
		if (FeatureFlags.isSdkFeatureEnabled(16)) {
			registerCapability(MessageType.BoltWifi);
		} else {
			log.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
		}
		// The reply arrives as a WifiStatusRsp and updates WifiState through that case in
		// onPacket.
		sendGetWifiStatus();
	}

	@Override
	protected void onNotConnected() {
		super.onNotConnected();
		// Only the connection status is reset here; scanned networks and the ssids map survive a
		// disconnect.
		synchronized (state) {
			WifiStatusImpl status = state.status;
			status.statusPacket = null;
			status.ssid = null;
		}
	}

	/**
	 * Dispatches on packet type, and each case casts the packet to the response class for that
	 * type, so a type mapped to the wrong class throws ClassCastException. Types not listed reach
	 * default and are ignored.
	 */
	@Override
	public void onPacket(Packet packet) {
		int type = packet.getType();

		switch (type) {

		case 147: {
			WifiNetworkDataRsp rsp = (WifiNetworkDataRsp)packet;

			synchronized (state) {
				int networkId = rsp.getId();
				// Get-or-create, so whichever of the data or name packet arrives first creates the
				// entry.
				WifiNetworkImpl nwi = state.networks.get(networkId);
				if (nwi == null) {
					nwi = new WifiNetworkImpl(networkId);
					state.networks.put(networkId, nwi);
				}
				nwi.dataPacket = rsp;
				// Notifies only when the name has arrived too. For example, data for id 3 and then
				// the name for id 3 yields one update, sent when the name arrives.
				if (nwi.namePacket != null) {
					notifyUpdateWifiNetwork(nwi);
				}
			}
			break;
		}
		case 151: {
			WifiNetworkNameRsp rsp = (WifiNetworkNameRsp)packet;

			synchronized (state) {
				int networkId = rsp.getId();
				// 255 carries the name of the currently connected network
				if (networkId == 255) {
					WifiStatusImpl status = state.status;
					status.ssid = rsp.getSsid();
					if (status.hasStatus()) {
						notifyWifiStatus(status);
					}
				} else {
					// Mirrors the data case: get-or-create, then notify only if the data half is
					// already present.
					WifiNetworkImpl nwi = state.networks.get(networkId);
					if (nwi == null) {
						nwi = new WifiNetworkImpl(networkId);
						state.networks.put(networkId, nwi);
					}
					nwi.namePacket = rsp;
					if (nwi.dataPacket != null) {
						notifyUpdateWifiNetwork(nwi);
					}
				}
			}
			break;
		}
		case 148: {
			WifiStatusRsp rsp = (WifiStatusRsp)packet;

			synchronized (state) {
				WifiStatusImpl wsi = state.status;
				wsi.statusPacket = rsp;
				// A not-connected status drops the stored SSID, so a stale network name is not
				// reported alongside it.
				if (!NetworkStateFlags.isConnected(rsp.getConnectionState())) {
					wsi.ssid = null;
				}
				// Wi-Fi off empties the scanned network list; the status is still stored and
				// reported either way.
				if (!rsp.isWifiEnabled()) {
					state.networks.clear();
				}
				notifyWifiStatus(wsi);
			}
			break;
		}
		case 145: {
			StartWifiScanRsp rsp = (StartWifiScanRsp)packet;
			notifyStartWifiScan(rsp.getResult());
			break;
		}
		case 146: {
			StopWifiScanRsp rsp = (StopWifiScanRsp)packet;

			synchronized (state) {
				// All scanned networks are discarded, so a later connect or forget response for
				// one of those ids logs "nw not found".
				state.networks.clear();
			}
			notifyStopWifiScan(rsp.getResult());
			break;
		}
		case 149: {
			ConnectWifiRsp rsp = (ConnectWifiRsp)packet;

			int networkId = rsp.getWifiId();
			synchronized (state) {
				// A connect response reaches listeners only while its network is still in the scan
				// list; otherwise it is logged and dropped.
				WifiNetworkImpl nw = state.networks.get(networkId);
				if (nw != null) {
					notifyConnect(nw, rsp.getResult());
				} else {
					log.error("processPacket BConnectWifiPacket nw not found", networkId);
				}
			}
			break;
		}
		case 150: {
			ForgetWifiRsp rsp = (ForgetWifiRsp)packet;

			int networkId = rsp.getWifiNetworkId();
			synchronized (state) {
				WifiNetworkImpl nw = state.networks.get(networkId);
				if (nw != null) {
					notifyForget(nw, rsp.getResult());
				} else {
					log.error("processPacket BForgetWifiPacket nw not found", networkId);
				}
			}
			break;
		}
		case 155: {
			AllowWifiPacket rsp = (AllowWifiPacket)packet;
			notifyAllowed(rsp.isAllowed());
			break;
		}
		case 219: {
			ConnectHiddenRsp rsp = (ConnectHiddenRsp)packet;
			StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();

			// A response whose blob flags do not signal success is ignored with no log; on success
			// the SSID is looked up by the blob id.
			if (BlobFlags.isSuccess(stdBlobRsp.getFlags())) {
				synchronized (state) {
					int id = stdBlobRsp.getId();
					String ssid = state.ssids.get(id);
					WifiConnectResult connectResult = rsp.getConnectResult();
					// Both the SSID and the connect result must be present; if either is null, an
					// error is logged instead of notifying.
					if (ssid != null && connectResult != null) {
						notifyConnectHiddenWifi(id, ssid, connectResult);
					} else {
						log.error("processPacket", type, "bad ssid/connectResult", ssid, connectResult);
					}
				}
			}

			break;
		}
		default:
			break;
		}
	}


	//////////////////////////////////////////////////////////////////
	// Commands
	//////////////////////////////////////////////////////////////////

	public boolean sendGetWifiStatus() {
		// Returns only whether executeCommand reported success; the status itself arrives later
		// through onPacket.
		log.info("sendGetWifiStatus");
		return executeCommand(WifiStatusPacket.request(), 148).isSuccess();
	}

	@Override
	protected void clearListeners() {
		// Runnables that are already posted but have not yet run will find the set empty, because
		// they take their iterator only when run.
		statusListeners.clear();
	}

}
