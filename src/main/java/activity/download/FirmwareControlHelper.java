/*
 * Abstract base for firmware upgrade control over one of two control-point characteristics, 0xe002
 * or 0xe030, which the constructor enforces. Subclasses drive the upgrade and report through the
 * protected notify methods. Each notify method reads the host's listener collection and posts one
 * callback per listener to a handler bound to the main looper. postInterrupt hands the host's
 * onInterrupt to the same handler.
 */
package activity.download;

import app.log.LogHelper;
import app.log2.NamedHandler;

import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FirmwareControlHelper extends ControlPointHelper {

    /**
     * Host that supplies the listeners for progress callbacks and receives interrupts, both
     * delivered on the main looper.
     */
    public static interface FirmwareHost extends ControlPointHelper.ControlPointHost {
        public void onInterrupt(String reason);
        public Collection getListeners();
    }

    /**
     * Every element of the host's getListeners() must implement this, because the notify methods
     * cast to it.
     */
    public static interface FirmwareProgressListener {
        public void onFirmwareDownloadProgressChanged(int percent, boolean completed);
        public void onFirmwareFlashProgressChanged(int percent, boolean completed);
        public void onFirmwareUpgradeFailed(int errorCode);
    }

    // data

    private final NamedHandler handler;

    /**
     * Kept as the narrower FirmwareHost type so getHost can return it without a cast.
     */
    private final FirmwareHost firmwareHost;

    // CONSTRUCTOR

    public FirmwareControlHelper(FirmwareHost host, int characteristic) {
        super(host, characteristic);
        handler = NamedHandler.forMainLooper("FCP_Helper");

        this.firmwareHost = host;
        // The check runs after the superclass constructor and handler setup; any other value
        // throws, so no instance is created for it.
        if (characteristic != 0xe002 && characteristic != 0xe030)
            throw new IllegalArgumentException(
                    "FIRMWARE_CONTROL_POINT/WAHOO_DFU_CONTROL_POINT expected");
    }


    @Override
    protected FirmwareHost getHost() {
        return firmwareHost;
    }

    protected void notifyFirmwareDownloadProgress( int percent, boolean completed) {

        // Only multiples of 5 are logged (45 is, 47 is not), but listeners are notified on every
        // call.
        if (percent % 5 == 0) {
            LogHelper.verbose3("FCP_Helper", "notifyFirmwareDownloadProgressChanged", percent,
                    completed);
        }
        // The collection is read now, and the posted runnable iterates whatever it holds when it
        // runs; an empty one posts nothing.
        final Collection listeners = firmwareHost.getListeners();
        if (listeners.isEmpty())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An element that does not implement FirmwareProgressListener throws
                // ClassCastException on the main looper.
                for (Object o : listeners) {
                    ((FirmwareProgressListener) o).onFirmwareDownloadProgressChanged(percent, completed);
                }
            }
        });
    }

    protected void notifyFirmwareFlashProgress(int percent, boolean completed) {

        if (percent % 5 == 0) {
            LogHelper.verbose3("FCP_Helper", "notifyFirmwareFlashProgressChanged", percent,
                    completed);
        }
        final Collection listeners = firmwareHost.getListeners();
        if (listeners.isEmpty())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((FirmwareProgressListener) o).onFirmwareFlashProgressChanged(percent, completed);
                }
            }
        });
    }

    protected void notifyFirmwareUpgradeFailed(final int errorCode) {
        LogHelper.verbose2("FCP_Helper", "notifyFirmwareUpgradeFailed",
                errorCode);
        // Failures are logged on every call, unlike progress, and reach listeners through the same
        // posted loop.
        final Collection listeners = firmwareHost.getListeners();
        if (listeners.isEmpty())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((FirmwareProgressListener) o).onFirmwareUpgradeFailed(errorCode);
                }
            }
        });
    }

    protected void postInterrupt(final String logHeader) {
        LogHelper.info2("FCP_Helper", "postInterupt queuing", logHeader);
        // Posted even with no listeners, so onInterrupt always runs later on the main looper and
        // never on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.info2("FCP_Helper", "postInterupt actioning", logHeader);
                firmwareHost.onInterrupt(logHeader);
            }
        });
    }

    // abstract methods

    @Override
    protected abstract void onConnected();

    @Override
    protected abstract void onNotConnected();

    @Override
    public abstract void onPacket(Packet packet);

    public abstract void cancelFirmwareUpgrade();

    public abstract boolean isUpgrading();
}
