/*
 * Runs a connection confirmation handshake with a device over a control point and reports progress
 * to ConfirmationListener instances. requestConfirmation obtains exclusive mode, stores the
 * request in confirmationState, moves to WAITING_SETUP, starts pollTimer and sends connection
 * init. onPacket then walks the chain init (96), app UUID (98), device name (100), app name (97)
 * and confirm (99), checking the saved connection id and sending the next command at each step. A
 * confirm result (101) settles the outcome. doStateChange applies these transitions and notifies
 * listeners, and terminal states stop the poller and release exclusive mode.
 */
package activity.download;

import app.capability.DeviceConnector;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;
import app.log2.TaskPoller;
import wccp.packet.ConnectionAppNamePacket;
import wccp.packet.ConnectionAppUuidPacket;
import wccp.packet.ConnectionConfirmPacket;
import wccp.packet.ConnectionConfirmResultPacket;
import wccp.packet.ConnectionConfirmResultPacket.ConnectionResult;
import wccp.packet.ConnectionDeviceNamePacket;
import wccp.packet.ConnectionInitPacket;
import wccp.packet.PingPacket;
import wccp.packet.ShutdownPacket;

import com.ralrevio.connector.packets.Packet;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WccpHelper extends ControlPointHelper implements DeviceConnector {
    private static final String TAG = "WCCP_Helper";

    /**
     * Copy-on-write, so the loop posted by doStateChange iterates a snapshot while addListener or
     * clearListeners change the set.
     */
    private final CopyOnWriteArraySet<ConfirmationListener> listeners
            = new CopyOnWriteArraySet<ConfirmationListener>();

    /**
     * Every field is read and written only while synchronized on confirmationState. The four
     * request fields outlive the exchange so that isConnected can replay them. connectionId stays
     * -1 until an init reply supplies one, and status starts at READY.
     */
    private static class ConfirmationState {
        AdminMode confirmationType;
        String deviceName;
        UUID appUuid;
        String appName;
        int connectionId = -1;
        ConnectResult status = ConnectResult.READY;
        ConfirmationInfo failureReason;

        /**
         * Whatever statuses isPending reports as pending decide whether replies are processed and
         * whether the poller may time out.
         */
        boolean isActive() {
            return status.isPending();
        }
    }

    private final ConfirmationState confirmationState = new ConfirmationState();

    /**
     * Status and reason are updated inside the synchronized block, while the listener post below
     * happens after that block ends. Callers in onPacket and the poller already hold the same
     * lock.
     */
    private void doStateChange(final ConnectResult status, final ConfirmationInfo failureReason) {
        LogHelper.info3(TAG, "doStateChange", status, failureReason);

        synchronized (confirmationState) {
            confirmationState.failureReason = failureReason;
            confirmationState.status = status;

            switch (status) {

                // Terminal outcomes stop the timeout poller and give back the exclusive mode
                // obtained in requestConfirmation.
                case REJECTED:
                case FAILED:
                case ACCEPTED:
                    pollTimer.stopPolling();
                    LogHelper.info(TAG, "doStateChange releasing exclusive mode...");
                    releaseExclusiveMode(TAG);
                    break;

                // Intermediate states leave the poller and exclusive mode as they are; only
                // listeners hear about them.
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                case READY:
                    break;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + status);
                    break;
            }
        }

        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                // Each listener gets onResult, and on ACCEPTED also onStart, in that order, before
                // the next listener is visited.
                for (ConfirmationListener listener : listeners) {
                    listener.onResult(status, failureReason);

                    if (status == ConnectResult.ACCEPTED) {
                        listener.onStart();
                    }
                }
            }
        });
    }

    private boolean sendConnectionConfirm(int connectionId) {
        LogHelper.debug(TAG, "sendConnectionConfirm");
        // True is reported whatever executeCommand returns, since this sender cannot fail at
        // encoding.
        executeCommand(ConnectionConfirmPacket.encode(connectionId), 99);
        return true;
    }

    private boolean sendSetConnectionAppName(int connectionId, String appName) {
        LogHelper.debug2(TAG, "sendSetConnectionAppName", appName);

        final byte[] data = ConnectionAppNamePacket.encode(connectionId, appName);

        // A null encoding sends nothing and returns false. onPacket ignores the return value, so
        // the exchange then waits until the poller's timeout fails it.
        if (data == null) return false;

        executeCommand(data, 97);
        return true;
    }

    private boolean sendSetConnectionAppUuid(int connectionId, UUID appUuid) {
        LogHelper.debug2(TAG, "sendSetConnectionAppUuid", appUuid);

        final byte[] data = ConnectionAppUuidPacket.encode(connectionId, appUuid);

        // Same null rule as the app name sender: nothing is sent and false is returned.
        if (data == null) return false;

        executeCommand(data, 98);
        return true;
    }

    private boolean sendSetConnectionDeviceName(int connectionId, String deviceName) {
        LogHelper.debug2(TAG, "sendSetConnectionDeviceName", deviceName);

        final byte[] data = ConnectionDeviceNamePacket.encode(connectionId, deviceName);

        // Same null rule again for the device name encoding.
        if (data == null) return false;

        executeCommand(data, 100);
        return true;
    }

    /**
     * Timeout watchdog. While an exchange is active, it fails the exchange with TIMEOUT once more
     * than 30000 ms have elapsed; for example, a poll at 30001 ms fails and one at exactly 30000
     * ms waits. If it polls while no exchange is active, it logs and stops itself.
     */
    private final TaskPoller pollTimer = TaskPoller.create(1000, "WCCP_Helper", new Runnable() {
        @Override
        public void run() {
            synchronized (confirmationState) {
                if (confirmationState.isActive()) {
                    if (pollTimer.getElapsedMillis() > 30000) {
                        LogHelper.error(TAG, "onPoll TIMEOUT");
                        // doStateChange takes the confirmationState lock again on the same thread. This is
                        // allowed because Java monitors are reentrant.
                        doStateChange(ConnectResult.FAILED, ConfirmationInfo.TIMEOUT);
                    }
                }
                else {
                    LogHelper.error(TAG, "onPoll unexpected poll while not running");
                    pollTimer.stopPolling();
                }
            }
        }
    });

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(SensorMessages.MessageType.ConfirmConnection);
    }

    @Override
    protected void onNotConnected() {
        super.onNotConnected();

        synchronized (confirmationState) {
            LogHelper.info(TAG, "onDeviceNotConnected resetting confirmed state due to connection loss");
            // Status is set directly here rather than through doStateChange, so listeners are not
            // notified and the terminal clean-up there does not run. Stored request fields and
            // connectionId are kept.
            confirmationState.status = ConnectResult.READY;
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // All reply handling holds confirmationState, so replies and the poll timeout never interleave.
        synchronized (confirmationState) {
            final int packetType = packet.getType();

            switch (packetType) {
                case 142: // ping
                    // Pings are answered by echoing a ping command, whatever the confirmation
                    // state.
                    executeCommand(PingPacket.encode(), 142);
                    break;
                case 96: { // connection init
                    // Each chained reply is acted on only while an exchange is active; outside one
                    // it is logged as unexpected and dropped.
                    if (confirmationState.isActive()) {
                        ConnectionInitPacket ci = (ConnectionInitPacket) packet;

                        if (ci.getResult().isSuccess()) {
                            // The id saved here is the one every later reply in this exchange must
                            // carry; any mismatch fails with CONNECTION_ID_MISMATCH.
                            confirmationState.connectionId = ci.getConnectionId();
                            LogHelper.info2(TAG, "processPacket saving connectionId", confirmationState.connectionId);

                            sendSetConnectionAppUuid(confirmationState.connectionId, confirmationState.appUuid);
                            // Each step that advances the chain resets the poller's count before
                            // waiting for the next reply.
                            pollTimer.resetPollCount();
                        } else {
                            LogHelper.error4(TAG, "processPacket", packetType, "FAILED", ci.getResult());
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.DEVICE_ERROR);
                        }
                    } else {
                        LogHelper.error3(TAG, "processPacket", packetType, "UNEXPECTED");
                    }
                    break;
                }
                case 98: { // app uuid
                    if (confirmationState.isActive()) {
                        ConnectionAppUuidPacket cai = (ConnectionAppUuidPacket) packet;

                        if (cai.getResult().isSuccess()) {
                            if (cai.getConnectionId() == confirmationState.connectionId) {

                                sendSetConnectionDeviceName(confirmationState.connectionId, confirmationState.deviceName);
                                pollTimer.resetPollCount();
                            } else {
                                LogHelper.error5(TAG, "processPacket", packetType, "MISMATCH", confirmationState.connectionId, cai.getConnectionId());
                                doStateChange(ConnectResult.FAILED, ConfirmationInfo.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            LogHelper.error4(TAG, "processPacket", packetType, "FAILED", cai.getResult());
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.DEVICE_ERROR);
                        }
                    } else {
                        LogHelper.error3(TAG, "processPacket", packetType, "UNEXPECTED");
                    }
                    break;
                }
                case 100: { // device name
                    if (confirmationState.isActive()) {
                        ConnectionDeviceNamePacket cdn = (ConnectionDeviceNamePacket) packet;

                        // Device name and app name replies are not checked for a success result; a
                        // matching connection id alone advances the chain.
                        if (cdn.getConnectionId() == confirmationState.connectionId) {
                            sendSetConnectionAppName(confirmationState.connectionId, confirmationState.appName);
                            pollTimer.resetPollCount();
                        } else {
                            LogHelper.error5(TAG, "processPacket", packetType, "MISMATCH", confirmationState.connectionId, cdn.getConnectionId());
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        LogHelper.error3(TAG, "processPacket", packetType, "UNEXPECTED");
                    }
                    break;
                }
                case 97: { // app name
                    if (confirmationState.isActive()) {
                        ConnectionAppNamePacket can = (ConnectionAppNamePacket) packet;

                        if (can.getConnectionId() == confirmationState.connectionId) {
                            sendConnectionConfirm(confirmationState.connectionId);
                            pollTimer.resetPollCount();
                        } else {
                            LogHelper.error5(TAG, "processPacket", packetType, "MISMATCH", confirmationState.connectionId, can.getConnectionId());
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        LogHelper.error3(TAG, "processPacket", packetType, "UNEXPECTED");
                    }
                    break;
                }
                case 99: { // connection confirm
                    if (confirmationState.isActive()) {
                        ConnectionConfirmPacket ccp = (ConnectionConfirmPacket) packet;

                        if (ccp.getResult().isSuccess()) {
                            if (ccp.getConnectionId() == confirmationState.connectionId) {
                                LogHelper.info3(TAG, "processPacket", packetType, "waiting for user confirmation");
                                // The poller stops once the device starts waiting on the user, so
                                // this helper applies no timeout to the user's decision.
                                pollTimer.stopPolling();
                                doStateChange(ConnectResult.WAITING_USER_CONFIRMATION, null);

                            } else {
                                LogHelper.error5(TAG, "processPacket", packetType, "MISMATCH", confirmationState.connectionId, ccp.getConnectionId());
                                doStateChange(ConnectResult.FAILED, ConfirmationInfo.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.DEVICE_ERROR);
                        }
                    } else {
                        LogHelper.error3(TAG, "processPacket", packetType, "UNEXPECTED");
                    }
                    break;
                }
                case 101: { // connection confirm result
                    // Unlike the chained replies, a matching result is handled whether or not an
                    // exchange is active. SUCCESS gives ACCEPTED, APP_CONNECTED changes nothing,
                    // and any other result gives REJECTED.
                    ConnectionConfirmResultPacket ccr = (ConnectionConfirmResultPacket) packet;

                    if (ccr.getConnectionId() == confirmationState.connectionId) {
                        final ConnectionResult status2 = ccr.getResult();
                        LogHelper.info3(TAG, "processPacket", packetType, status2);

                        if (status2 == ConnectionResult.SUCCESS) {
                            doStateChange(ConnectResult.ACCEPTED, null);
                        } else if (status2 != ConnectionResult.APP_CONNECTED) {
                            doStateChange(ConnectResult.REJECTED, null);
                        }
                    } else {
                        LogHelper.error5(TAG, "processPacket", packetType, "MISMATCH", confirmationState.connectionId, ccr.getConnectionId());
                        // A mismatched id fails the exchange only while one is active; otherwise
                        // it is just logged.
                        if (confirmationState.isActive()) {
                            doStateChange(ConnectResult.FAILED, ConfirmationInfo.CONNECTION_ID_MISMATCH);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void addListener(ConfirmationListener listener) {
        // Duplicate registrations collapse because listeners is a set.
        listeners.add(listener);
    }

    /**
     * Returns false if ADMIN is requested while SDK feature 0 is off, if exclusive mode is
     * refused, or if an exchange is already active. Otherwise it returns true as soon as the init
     * command is issued, before any reply.
     */
    public boolean requestConfirmation(AdminMode confirmationType,
                                       String deviceName,
                                       UUID appUuid,
                                       String appName) {
        LogHelper.debug5(TAG, "requestConfirmation", confirmationType, deviceName, appUuid, appName);

        // ADMIN connections need the ADMIN_CONFIRMED_CONNECTION feature
        if (confirmationType == AdminMode.ADMIN &&
                !FeatureFlags.isSdkFeatureEnabled(0)) {
            LogHelper.assertFailed("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
            return false;
        }

        LogHelper.info(TAG, "requestConfirmation requesting exclusive mode...");
        // Exclusive mode is requested before the state lock is taken, under the same identifier
        // this helper passes to its superclass.
        if (requestExclusiveMode(TAG, 57353)) {
            synchronized (confirmationState) {
                if (confirmationState.isActive()) {
                    LogHelper.error(TAG, "requestConfirmation procedure already running");
                    return false;
                }

                confirmationState.confirmationType = confirmationType;
                confirmationState.deviceName = deviceName;
                confirmationState.appUuid = appUuid;
                confirmationState.appName = appName;
                confirmationState.failureReason = null;
            }
            // This runs after the synchronized block, so listeners hear WAITING_SETUP before the
            // init command goes out.
            doStateChange(ConnectResult.WAITING_SETUP, null);

            // The poller is running before the init command is sent, so the watchdog covers the
            // first reply as well as later ones.
            pollTimer.startPolling();
            executeCommand(ConnectionInitPacket.encode(confirmationType), 96);
            return true;
        }

        LogHelper.error(TAG, "requestConfirmation failed to obtain exclusive mode");
        return false;
    }

    @Override
    public boolean isConnected() {
        // Replays the last stored request through requestConfirmation and returns its result. It
        // returns false without requesting anything if any of the four stored fields is null, for
        // example before the first requestConfirmation call.
        LogHelper.debug(TAG, "requestReconfirmation");

        synchronized (confirmationState) {
            if (confirmationState.confirmationType != null
                    && confirmationState.deviceName != null
                    && confirmationState.appUuid != null
                    && confirmationState.appName != null) {
                // requestConfirmation re-enters confirmationState while this lock is held. Exclusive mode is
                // requested while the lock is held.
                return requestConfirmation(confirmationState.confirmationType,
                        confirmationState.deviceName, confirmationState.appUuid, confirmationState.appName);
            } else {
                LogHelper.error5(TAG, "requestReconfirmation insufficient data",
                        confirmationState.confirmationType, confirmationState.deviceName, confirmationState.appUuid, confirmationState.appName);
                return false;
            }
        }
    }

    public boolean sendShutdown() {
        LogHelper.debug(TAG, "sendShutdown");
        // Returns whether the command was issued; onPacket has no case for a reply of type 143.
        return executeCommand(ShutdownPacket.encode(), 143).isSuccess();
    }

    // Construction
    public WccpHelper(ControlPointHost host) {
        // Uses the same control point identifier that requestConfirmation passes when asking for
        // exclusive mode.
        super(host, 57353);
    }

    @Override
    protected void clearListeners() {
        // Removes listeners only; confirmationState and the poller are unaffected.
        listeners.clear();
    }
}
