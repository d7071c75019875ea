/*
 * Reads firmware identity from a connected device, checks whether an upgrade is required, and
 * chooses one upgrade worker, in either DFU mode or normal mode as fixed at construction. After
 * connection a poller runs every five seconds, sending DFU info and product info requests in DFU
 * mode, or device info and ID info requests otherwise, until the needed replies are stored.
 * onPacket stores replies in DeviceState under its lock, selects a worker once, forwards every
 * packet to that worker, and then runs checkFirmware. The FirmwareChecker there reports upgrades
 * to the host listener and to gearListeners via log.post.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.FirmwareType;
import app.capability.FirmwareVersionData;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.deviceinfo.DfuDeviceInfoPacket;
import app.deviceinfo.FirmwareRevisionPacket;
import app.deviceinfo.ProductInfoPacket;
import app.firmware.FirmwareChecker;
import app.log.TagLogger;
import app.log2.TaskPoller;
import app.version.VersionParser;
import ble.gatt.BtleDevice;
import fcpr.packet.BootloadVersionPacket;
import fcpr.packet.FcprPacket;
import fcpr.packet.ReadDeviceInfoPacket;
import fcpr.packet.ReadIdInfoPacket;

import android.content.Context;
import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareHelperManager extends ControlPointHelper implements SensorMessages, FirmwareVersionData {

    private static final util.Logger LOG = new util.Logger("FCP_HelperManager");

    /**
     * The same object serves as the ControlPointHost given to the base class and as the receiver
     * of upgrade-required reports, and workerHost forwards most of its calls to it.
     */
    public interface FirmwareUpgradeListener extends ControlPointHost {

        /**
         * @param firmwareVersion Current firmware version.
         * @param requiredVersion Required firmware version.
         */
        void onFirmwareUpgradeRequired(@NonNull String firmwareVersion, @NonNull String requiredVersion);
    }

    /**
     * Entries of gearListeners are cast to this type when notified, so only its implementations
     * may be stored there.
     */
    public interface FirmwareVersionListener {
        void onFirmwareUpgradeRequired(@NonNull String firmwareVersion, @NonNull String requiredVersion);

        void onFirmwareVersion(@NonNull String firmwareVersion);
    }

    private final boolean isDfu;
    private final FirmwareChecker firmwareChecker;
    private final FirmwareUpgradeListener listener;
    private final Context context;
    /**
     * Handed to workers through workerHost.getListeners; this class's own notify methods use
     * gearListeners instead.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Host given to every worker. Each call is delegated to the upgrade listener, except
     * getListeners, which returns this manager's listeners set, and onInterrupt, which sends the
     * message to the connection's debug string.
     */
    private final FirmwareControlHelper.FirmwareHost workerHost = new FirmwareControlHelper.FirmwareHost() {

        @Override
        public boolean isEnabledHost() {
            return listener.isEnabledHost();
        }

        @Override
        public BikeModel getQuality() {
            return listener.getQuality();
        }

        @Override
        public SensorMessages getHelperFor(MessageType messageType) {
            return listener.getHelperFor(messageType);
        }

        @Override
        public Collection getListeners() {
            return listeners;
        }

        @Override
        public void requestCapability(MessageType messageType) {
            listener.requestCapability(messageType);
        }

        @Override
        public void onInterrupt(@NonNull String message) {
            getConnection().onDebugString(message);
        }

        @Override
        public BtleDevice getConnection() {
            return listener.getConnection();
        }

        @Override
        public int getMaxCount() {
            return listener.getMaxCount();
        }
    };

    public FirmwareHelperManager(@NonNull Context context, boolean isDfu, @NonNull FirmwareUpgradeListener listener) {
        // DFU mode passes 57392, the same value used as the first argument of the DFU info and
        // product info writes below; normal mode passes 57346.
        super(listener, (isDfu) ? 57392 : 57346);

        this.context = context;
        this.listener = listener;
        this.isDfu = isDfu;

        // The checker keeps the bike model read from the host at construction. Its callback
        // reports twice: once to the host listener through log.post, and once to gearListeners
        // through notifyFirmwareUpgradeRequired, which also posts.
        firmwareChecker = new FirmwareChecker(context, listener.getQuality()) {

            @Override
            protected void onFirmwareUpgradeRequired(@NonNull final String firmwareVersion, @NonNull final String requiredVersion) {
                FirmwareHelperManager.this.log.post(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareHelperManager.this.listener.onFirmwareUpgradeRequired(firmwareVersion, requiredVersion);
                    }
                });
                notifyFirmwareUpgradeRequired(firmwareVersion, requiredVersion);
            }
        };
    }
    
    //
    // PRIVATE
    //


    private static class DeviceState {
        /**
         * Every DeviceState field is read and written only while the deviceState monitor is held;
         * a null packet field means that reply has not arrived yet.
         */
        DfuDeviceInfoPacket dfuInfoPacket;
        ProductInfoPacket productInfoPacket;
        ReadDeviceInfoPacket deviceInfoPacket;
        /**
         * Set at most once, the first time onPacket can pick a worker; nothing in this class
         * replaces or clears it, so it survives disconnects.
         */
        FirmwareControlHelper worker;
        FirmwareRevisionPacket firmwareRevisionPacket;
        /**
         * Written under the APPLICATION key each time a firmware revision packet arrives.
         */
        final Map<FirmwareType, String> firmwareVersions = new HashMap<>();
        boolean legacyCpmmDevice = false;
    }

    private final DeviceState deviceState = new DeviceState();

    // Polls the device for its info packets until they have been received.
    private final TaskPoller watchdog = TaskPoller.create(5 * 1000, "FCP_HelperManager.DeviceInfo", new Runnable() {

        @Override
        public void run() {
            boolean isEnabledHost;
            boolean needDfuInfo;
            boolean needProductInfo;
            boolean needDeviceInfo;
            
            // The missing-reply flags are snapshotted under the lock, and the requests are sent
            // after it is released.
            synchronized (deviceState) {
                needDfuInfo = deviceState.dfuInfoPacket == null;
                needProductInfo = deviceState.productInfoPacket == null;
                needDeviceInfo = deviceState.deviceInfoPacket == null;
            }
            
            isEnabledHost = getHost().isEnabledHost();

            // In DFU mode polling ends only once both the DFU info and the product info are
            // stored; a disabled host suppresses the requests but keeps the poller running.
            if (isDfu) {
                if (needDfuInfo && isEnabledHost) {
                    sendDFUInfoRequest();
                }
                if (needProductInfo && isEnabledHost) {
                    sendProductInfoRequest();
                }
                if (!needDfuInfo && !needProductInfo) {
                    watchdog.stopPolling();
                }
            } else {
                // In normal mode polling ends on the first run where device info is already stored
                // or the host is not enabled, so a disabled host stops it even without device
                // info. The send results are ignored; while polling continues, a failed send is
                // retried on the next five-second run.
                if (needDeviceInfo && isEnabledHost) {
                    sendDeviceInfoRequest();
                    sendIdInfoRequest();
                } else {
                    watchdog.stopPolling();
                }
            }
        }
    });

    /**
     * Runs after each packet of type 15, 34 or 37, so one device can be checked several times. It
     * returns early when the feature flag for the current bike model is off or a worker reports an
     * upgrade in progress. Otherwise it snapshots the stored packets and picks a checker method
     * according to the mode and to which replies have arrived.
     */
    private void checkFirmware() {
        BikeModel quality = getHost().getQuality();

        if (!FeatureFlags.isFirmwareCheckEnabled(quality)) {
            LOG.v("checkFirmware check not enabled", quality);
            return;
        }

        if (isFirmwareUpgradeInProgress()) {
            LOG.warn("checkFirmware firmware in progress, cannot check");
            return;
        }

        FirmwareRevisionPacket firmwareRevisionPacket;
        ReadDeviceInfoPacket deviceInfoPacket;
        ProductInfoPacket productInfoPacket;

        synchronized (deviceState) {
            firmwareRevisionPacket = deviceState.firmwareRevisionPacket;
            deviceInfoPacket = deviceState.deviceInfoPacket;
            productInfoPacket = deviceState.productInfoPacket;
        }

        // DFU mode relies on the product info alone; normal mode needs both the firmware revision
        // and the device info reply.
        if (isDfu) {
            if (productInfoPacket != null) {
                LOG.i("checkFirmware dfu recovery mode - packets received - using device info");
                firmwareChecker.checkFirmwareFromDevice(productInfoPacket);
            } else {
                LOG.i("checkFirmware still waiting ProductInfoPacket");
            }
        } else {
            if ((firmwareRevisionPacket != null) && (deviceInfoPacket != null)) {
                String firmwareVersion = firmwareRevisionPacket.getName();
                // A failed device info reply still counts as received; the check then falls back
                // to the product type and the revision name alone.
                if (deviceInfoPacket.isSuccess()) {
                    LOG.i("checkFirmware required packets received - using device info");
                    firmwareChecker.checkFirmwareFromDeviceInfo(deviceInfoPacket, firmwareVersion);
                } else {
                    LOG.i("checkFirmware required packets received - using device name");
                    firmwareChecker.checkFirmwareForProductType(firmwareVersion);
                }
            } else {
                // For example, with the revision stored but no device info yet, this logs rcvd for
                // the revision and wait for device info, and the check waits for the next packet.
                LOG.i("checkFirmware still waiting firmwareRevisionPacket",
                         (firmwareRevisionPacket == null) ? "wait" : "rcvd",
                         "deviceInfoPacket",
                         (deviceInfoPacket == null) ? "wait" : "rcvd");
            }
        }
    }

    /**
     * Only the firmware revision is dropped on disconnect; the other replies and the worker stay.
     * Until a new revision arrives, getSerialNumber returns null (or 0.0.0 in DFU mode), and the
     * normal-mode check waits.
     */
    private void clearFirmwareInfo() {
        synchronized (deviceState) {
            deviceState.firmwareRevisionPacket = null;
        }
    }


    // if a worker is required, this will return non-null.
    private FirmwareControlHelper getWorker() {
        synchronized (deviceState) {
            return deviceState.worker;
        }
    }

    /**
     * Decides from the product type and the parsed revision: a WAHOO_KICKR below 1003026 or a
     * STAGES_POWER below 2000022 counts as legacy, a KINETIC_IN_RIDE always does, and every other
     * model never does. A version string that VersionParser cannot parse is logged and treated as
     * not legacy.
     */
    private static boolean isCpmmLegacyDevice(@NonNull BikeModel productType, @NonNull String firmwareVersion) {
        switch (productType) {
            case WAHOO_KICKR:
                Integer parsedVersion = VersionParser.parseVersionNumber(firmwareVersion);
                if (parsedVersion != null) {
                    return parsedVersion < 1003026;
                } else {
                    LOG.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersion);
                    return false;
                }
            case STAGES_POWER:
                Integer parsedStages = VersionParser.parseVersionNumber(firmwareVersion);
                if (parsedStages != null) {
                    return parsedStages < 2000022;
                } else {
                    LOG.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersion);
                    return false;
                }
            case KINETIC_IN_RIDE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips posting when there are no gear listeners; otherwise each entry is called as a
     * FirmwareVersionListener from the Runnable passed to log.post.
     */
    private void notifyFirmwareUpgradeRequired(@NonNull final String firmwareVersion, @NonNull final String requiredVersion) {
        LOG.v("notifyFirmwareUpgradeRequired", firmwareVersion, requiredVersion);
        if (this.gearListeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : gearListeners) {
                    ((FirmwareVersionListener) o).onFirmwareUpgradeRequired(firmwareVersion, requiredVersion);
                }
            }
        });
    }


    private void notifyFirmwareVersion(@NonNull final String firmwareVersion) {
        LOG.v("notifyFirmwareVersion", firmwareVersion);
        if (this.gearListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : gearListeners) {
                    ((FirmwareVersionListener) o).onFirmwareVersion(firmwareVersion);
                }
            }
        });
    }

    /**
     * The third argument, 14, is the packet type that onPacket stores as the DFU info reply; in
     * the same way, 34 and 15 in the requests below match the device info and product info cases.
     */
    private boolean sendDFUInfoRequest() {
        LOG.i("sendDFUInfoRequest");
        return executeWriteCommand(57392, DfuDeviceInfoPacket.getDfuInfoRequestBytes(), 14)
                .isSuccess();
    }

    private boolean sendDeviceInfoRequest() {
        LOG.i("sendDeviceInfoRequest");
        return executeCommand(ReadDeviceInfoPacket.getRequestBytes(), 34)
                .isSuccess();
    }

    private boolean sendIdInfoRequest() {
        LOG.i("sendIdInfoRequest");
        return executeCommand(ReadIdInfoPacket.getOpCode(), 308)
                .isSuccess();
    }

    private boolean sendProductInfoRequest() {
        LOG.i("sendProductInfoRequest");
        return executeWriteCommand(57392, ProductInfoPacket.getProductInfoRequestBytes(), 15)
                .isSuccess();
    }


    //
    // CONTROL POINT HELPER
    //


    @Override
    protected void onConnected() {
        LOG.i("onDeviceConnected");

        super.onConnected();

        // The poller restarts on each connection. Because a disconnect clears only the revision, a
        // normal-mode reconnection that still holds device info stops polling on its first run.
        watchdog.startPolling();

        // A worker chosen during an earlier connection is told about the new connection before the
        // capability is registered.
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.onConnected();
        }

        registerCapability(MessageType.FirmwareVersion);
    }

    @Override
    protected void onNotConnected() {
        LOG.i("onDeviceNotConnected");

        // Cleared before the worker hears of the disconnect.
        clearFirmwareInfo();

        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.onNotConnected();
        }
    }

    @Override
    public void onPacket(Packet packet) {
        boolean notifyCheck = false;

        // All state changes and the worker selection happen under the lock; forwarding to the
        // worker and checkFirmware run after it is released.
        synchronized (deviceState) {

            // The bike model is read again for each packet and feeds both the legacy test and the
            // upgrade feature flag.
            BikeModel quality = getHost().getQuality();
            switch (packet.getType()) {

                case 15:
                    ProductInfoPacket productInfo = (ProductInfoPacket) packet;
                    LOG.i("processPacket", productInfo);

                    deviceState.productInfoPacket = productInfo;
                    notifyCheck = true;
                    break;

                case 34: {
                    deviceState.deviceInfoPacket = (ReadDeviceInfoPacket) packet;
                    notifyCheck = true;
                    break;
                }

                case 37: {
                    FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;

                    deviceState.firmwareRevisionPacket = firmwareRevisionPacket;

                    String firmwareVersion = firmwareRevisionPacket.getName();

                    // Recomputed on every revision packet, so the flag follows the latest version
                    // reported.
                    deviceState.legacyCpmmDevice = isCpmmLegacyDevice(quality, firmwareVersion);
                    LOG.i("processPacket", quality, firmwareVersion, "isLegacyCpmmDevice=", deviceState.legacyCpmmDevice);

                    FirmwareType type = FirmwareType.APPLICATION;
                    deviceState.firmwareVersions.put(type, firmwareVersion);
                    notifyFirmwareVersion(firmwareVersion);

                    notifyCheck = true;
                    break;
                }

                // The bootload version reply is only logged; it is not stored and leaves
                // notifyCheck false.
                case 26: {
                    FcprPacket bootloadVersionInfoPacket = (BootloadVersionPacket) packet;
                    if (bootloadVersionInfoPacket.isSuccess()) {
                        LOG.i("processPacket", bootloadVersionInfoPacket);
                    } else {
                        LOG.e("processPacket", bootloadVersionInfoPacket);
                    }
                    break;
                }

                // Storing the DFU info reply triggers neither worker selection nor a check; it
                // only lets the DFU poller stop asking for it.
                case 14: {
                    DfuDeviceInfoPacket dfuInfoPacket = (DfuDeviceInfoPacket) packet;
                    LOG.i("processPacket", dfuInfoPacket);

                    deviceState.dfuInfoPacket = dfuInfoPacket;
                    break;
                }

                default:
                    break;
            }

            // A worker is chosen only when none exists, so the first successful selection holds
            // for the life of this manager.
            if (notifyCheck) {
                ReadDeviceInfoPacket deviceInfoPacket = deviceState.deviceInfoPacket;
                FirmwareRevisionPacket firmwareRevisionPacket = deviceState.firmwareRevisionPacket;

                // we have to decide which worker to assign
                if (deviceState.worker == null) {
                    // DFU mode takes the Gen4 worker at once and tells it its characteristics were
                    // received. Normal mode needs device info: platform 3 gets FirmwareUpgrader,
                    // platform 4 a non-DFU Gen4 worker, and any other platform, or a failed reply,
                    // gets Gen2 once a revision is stored. For example, device info reporting
                    // platform 2 before any revision leaves no worker; the later type 37 packet
                    // sets notifyCheck, and Gen2 is created then.
                    if (FeatureFlags.isUpgradeEnabled(quality)) {
                        if (isDfu) {
                            // in DFU mode the Gen4 worker is used straight away
                            DfuWorkerGen4 dfuWorker = new DfuWorkerGen4(context, true, workerHost);
                            deviceState.worker = dfuWorker;
                            registerCapability(MessageType.FirmwareUpgrade);
                            dfuWorker.onDfuCharacteristicsReceived();
                        } else {
                            // for FCPR devices we must have a deviceInfoPacket
                            if (deviceInfoPacket != null) {
                                if (deviceInfoPacket.isSuccess()) {
                                    // we are good to make a decision
                                    byte wahooBluePlatform = deviceInfoPacket.getBluePlatform();
                                    if (wahooBluePlatform == 3) {
                                        LOG.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                        deviceState.worker = new FirmwareUpgrader(context, workerHost);
                                        registerCapability(MessageType.FirmwareUpgrade);
                                    } else if (wahooBluePlatform == 4) {
                                        LOG.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen4 worker");
                                        deviceState.worker = new DfuWorkerGen4(context, false, workerHost);
                                        registerCapability(MessageType.FirmwareUpgrade);
                                    } else if (firmwareRevisionPacket != null) {
                                        LOG.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                        deviceState.worker = new DfuWorkerGen2(context, workerHost, deviceInfoPacket, firmwareRevisionPacket);
                                        registerCapability(MessageType.FirmwareUpgrade);
                                    }
                                } else if (firmwareRevisionPacket != null) {
                                    LOG.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                    deviceState.worker = new DfuWorkerGen2(context, workerHost, deviceInfoPacket, firmwareRevisionPacket);
                                    registerCapability(MessageType.FirmwareUpgrade);
                                }
                            } else {
                                LOG.v("processPacket no deviceInfoPacket yet");
                            }
                        }
                    } else {
                        LOG.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // forward the packet to the worker
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.onPacket(packet);
        }

        // The check runs after forwarding, so isFirmwareUpgradeInProgress sees the worker's state
        // after this packet.
        if (notifyCheck) {
            checkFirmware();
        }
    }

    //
    // FIRMWARE VERSION
    //

    @Override
    public String getSerialNumber() {
        // Returns the stored firmware revision name; before a revision arrives it returns 0.0.0 in
        // DFU mode and null otherwise.
        String firmwareVersion;

        synchronized (deviceState) {
            FirmwareRevisionPacket firmwareRevisionPacket = deviceState.firmwareRevisionPacket;
            if (firmwareRevisionPacket == null) {
                return isDfu ? "0.0.0" : null;
            }
            firmwareVersion = firmwareRevisionPacket.getName();
        }
        return firmwareVersion;
    }

    //
    // FIRMWARE UPGRADE
    //

    public void cancelFirmwareUpgrade() {
        LOG.i("cancelFirmwareUpgrade");
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    /**
     * False when no worker has been chosen.
     */
    public boolean isFirmwareUpgradeInProgress() {
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            return worker.isUpgrading();
        }
        return false;
    }

    /**
     * False until a revision packet has been processed.
     */
    public boolean isLegacyCpmmDevice() {
        synchronized (deviceState) {
            return deviceState.legacyCpmmDevice;
        }
    }

    //
    // ControlPointHelper Impl
    //

    @Override
    protected void clearListeners() {
        listeners.clear();
        gearListeners.clear();
    }
    
    private final CopyOnWriteArraySet gearListeners = new CopyOnWriteArraySet();

    /**
     * Acts only when the selected worker is a FirmwareUpgrader, the platform 3 choice; otherwise
     * it logs an error and does nothing.
     */
    public void setDfuCharacteristicsRcvdGen3() {
        FirmwareControlHelper worker = getWorker();
        if (worker == null) {
            LOG.e("setDfuCharacteristicsRcvdGen3 no worker");
        } else if (worker instanceof FirmwareUpgrader) {
            LOG.i("setDfuCharacteristicsRcvdGen3");
            ((FirmwareUpgrader) worker).setDfuCharacteristicsReceived();
        } else {
            LOG.e("setDfuCharacteristicsRcvdGen3 unexpected worker", worker);
        }
    }

    /**
     * Acts only when the selected worker is a DfuWorkerGen4. With any other worker, or none,
     * it logs an error and does nothing.
     */
    public void setDfuCharacteristicsRcvdGen4() {
        FirmwareControlHelper worker = getWorker();
        if (worker == null) {
            LOG.e("setDfuCharacteristicsRcvdGen4 no worker");
        } else if (worker instanceof DfuWorkerGen4) {
            LOG.i("setDfuCharacteristicsRcvdGen4");
            ((DfuWorkerGen4) worker).onDfuCharacteristicsReceived();
        } else {
            LOG.e("setDfuCharacteristicsRcvdGen4 unexpected worker", worker);
        }
    }
}
