/*
 * Tracks the firmware revision (type 37) and hardware revision (type 38) of a device and reports
 * each new firmware version to listeners. Once the firmware version, hardware version and product
 * type are all known, it runs a single FirmwareChecker comparison. All state sits in VersionState
 * under its monitor, and onPacket calls both the notification and the check while holding it.
 * Unlike the sibling helpers, listeners are called directly on the thread that delivers the
 * packet, not through log.post.
 */
package activity.download;

import android.content.Context;
import androidx.annotation.NonNull;

import app.bike.BikeModel;
import app.capability.FirmwareVersionData;
import app.capability.SensorMessages;
import app.deviceinfo.FirmwareRevisionPacket;
import app.deviceinfo.HardwareRevisionPacket;
import app.firmware.FirmwareChecker;
import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareVersionHelper extends CharacteristicHelper implements FirmwareVersionData {

    private static final String TAG = "FirmwareVersionHelper";

    public interface FirmwareVersionListener {
        void onFirmwareUpgradeRequired(@NonNull String firmwareVersion, @NonNull String requiredVersion);

        void onFirmwareVersion(@NonNull String firmwareVersion);
    }

    /**
     * A hardwareVersion of -1 and a null firmwareVersion mean not yet received; a non-null
     * firmwareChecker marks that the one check has already started.
     */
    private static class VersionState {
        String firmwareVersion;
        int hardwareVersion;
        FirmwareChecker firmwareChecker;
        String requiredVersion;
        BikeModel productType;
        
        VersionState() {
            firmwareVersion = null;
            hardwareVersion = -1;
        }
    }

    private final VersionState versionState = new VersionState();
    private final Context context;
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public FirmwareVersionHelper(@NonNull Context context, @NonNull HelperHost host) {
        super(host);

        this.context = context;
    }

    //
    // PRIVATE
    //

    private void checkFirmware() {
        // Returns without effect unless no checker exists yet and the firmware version, hardware
        // version and product type are all set, so at most one checker is ever created. It is
        // reached with the lock already held by onPacket, which Java monitors allow.
        String firmwareVersion = null;
        int hardwareVersion;

        synchronized (versionState) {
            if (versionState.firmwareChecker != null) {
                return;
            }
            if (versionState.firmwareVersion == null) {
                LogHelper.verbose(TAG, "checkFirmware waiting on firmwareVersion");
                return;
            } else {
                firmwareVersion = versionState.firmwareVersion;
            }

            if (versionState.hardwareVersion == -1) {
                LogHelper.verbose(TAG, "checkFirmware waiting on hardwareVersion");
                return;
            } else {
                hardwareVersion = versionState.hardwareVersion;
            }
            
            if (versionState.productType == null) {
                LogHelper.warn(TAG, "checkFirmware forgot to set productType");
                return;
            }

            LogHelper.verbose4(TAG, "checkFirmware", versionState.productType, "fw=" + firmwareVersion, "hw=" + hardwareVersion);

            // we are ready to do the work
            LogHelper.verbose(TAG, ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");
            // there are a couple of different check firmware methods
            versionState.firmwareChecker = new FirmwareChecker(context, versionState.productType) {
                @Override
                protected void onFirmwareUpgradeRequired(@NonNull String firmwareVersion, @NonNull String requiredVersion) {
                    LogHelper.verbose3(TAG, "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware", firmwareVersion, requiredVersion);
                    // If the checker reports from within checkFirmwareFromHardwareVersion on the
                    // same thread, this nested lock is reentrant and does not block.
                    synchronized (versionState) {
                        versionState.requiredVersion = requiredVersion;
                    }
                    notifyFirmwareUpgradeRequired(firmwareVersion, requiredVersion);
                }
            };
            versionState.firmwareChecker.checkFirmwareFromHardwareVersion(versionState.firmwareVersion, versionState.hardwareVersion);
        }
    }

    private void notifyFirmwareUpgradeRequired(@NonNull final String firmwareVersion, @NonNull final String requiredVersion) {
        LogHelper.verbose3(TAG, "notifyFirmwareUpgradeRequired", firmwareVersion, requiredVersion);
        if (this.listeners.isEmpty()) {
            return;
        }

        // Called on the current thread, still inside the versionState lock taken by onPacket.
        for (Object o : listeners) {
            ((FirmwareVersionListener) o).onFirmwareUpgradeRequired(firmwareVersion, requiredVersion);
        }
    }

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }
    
    private void notifyFirmwareVersion(@NonNull final String firmwareVersion) {
        LogHelper.verbose2(TAG, "notifyFirmwareVersion", firmwareVersion);
        if (this.listeners.isEmpty()) {
            return;
        }

        for (Object o : listeners) {
            ((FirmwareVersionListener) o).onFirmwareVersion(firmwareVersion);
        }
    }

    //
    // CHARACTERISTIC HELPER
    //

    @Override
    protected void onConnected() {
        // Only the capability is registered here; no base class call is made.
        registerCapability(SensorMessages.MessageType.FirmwareVersion);
    }
    
    @Override
    public void onPacket(Packet packet) {        
        switch(packet.getType()) {
            case 37: {
                synchronized (versionState) {
                    FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    versionState.firmwareVersion = firmwareRevisionPacket.getName();
                    // Listeners hear the new version before checkFirmware can run for it.
                    notifyFirmwareVersion(versionState.firmwareVersion);
                    checkFirmware();
                }
                break;
            }
    
            case 38: {
                synchronized (versionState) {
                    HardwareRevisionPacket hardwareRevisionPacket = (HardwareRevisionPacket) packet;
                    // The revision must be a decimal integer. A value such as A1 makes parseInt
                    // throw out of onPacket and leaves hardwareVersion unchanged, and a revision
                    // of -1 cannot be told apart from one that has not been received.
                    versionState.hardwareVersion = Integer.parseInt(hardwareRevisionPacket.getRevision());
                    checkFirmware();
                }
                break;
            }
    
            default:
                break;
        }
    }

    @Override
    public String getSerialNumber() {
        synchronized (versionState) {
            // Returns the firmware revision name, or null until one arrives.
            return versionState.firmwareVersion;
        }
    }
}
