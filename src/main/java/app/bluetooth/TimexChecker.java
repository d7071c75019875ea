/*
 * Finds one extra BLE device through a bound external service and reports it with onResult.
 * startDiscovery binds by explicit component. On connection, messages with what codes 111 and 113
 * are sent with replyMessenger as replyTo, and a code 113 reply carries an address that is checked
 * and looked up in the device registry. While bound, a poller re-reports the found device on every
 * tick. stopDiscovery sends code 112, unbinds and clears the device, and a code 112 message from
 * the service calls it too; boundContext being non-null marks the bound state, so repeated start
 * or stop calls do nothing.
 */
package app.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.log.TagLogger;
import app.log2.NamedHandler;
import app.log2.TaskPoller;

import ble.AdapterStateProvider;
import ble.BleDevice;
import ble.BtleDeviceManager;
import ble.DeviceRegistry;

abstract class TimexChecker {

    private static final TagLogger log = new TagLogger("TimexChecker");

    /**
     * Set only after bindService succeeds and used for unbinding, so unbindService goes to the
     * same context that bound.
     */
    private android.content.Context boundContext;

    /**
     * Written by the reply handler and read by the poller; null until an address resolves, and
     * null again after stop.
     */
    BleDevice device;

    /**
     * Given as replyTo on every outgoing message, so service replies arrive at
     * TimexHandler.handleMessage.
     */
    private final Messenger replyMessenger = new Messenger(new TimexChecker.TimexHandler("Timex"));

    /**
     * Reports nothing until a reply has filled device; after that, each tick reports it under the
     * same fixed name.
     */
    private final TaskPoller poller = TaskPoller.create(1000, "TimexChecker", new Runnable() {
        public void run() {
            BleDevice current = TimexChecker.this.device;
            if (current != null)
                TimexChecker.this.onResult("RUNx50 abcd", current);
        }
    });

    /**
     * Null until the service connects and again after it disconnects; stopDiscovery sends its
     * message only while this is set.
     */
    private Messenger serviceMessenger = null;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            TimexChecker.log.info("onServiceConnected");
            serviceMessenger = new Messenger(service);
            // Both sends share one try, so a RemoteException on the first skips the second.
            try {
                Message msg1 = Message.obtain(null, 111);
                msg1.replyTo = replyMessenger;
                serviceMessenger.send(msg1);

                Message msg2 = Message.obtain(null, 113);
                msg2.replyTo = replyMessenger;
                serviceMessenger.send(msg2);
            } catch (RemoteException e) {
                log.error("onServiceConnected RemoteException", e.getMessage());
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            log.error("onServiceDisconnected");
            serviceMessenger = null;
        }
    };

    TimexChecker() {
    }

    void startDiscovery(Context context) {
        if (boundContext == null) {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
            i.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
            boolean result;
            try {
                // Any exception from bindService counts as a failed bind.
                result = context.bindService(i, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                log.error("startDiscovery Exception", e.getMessage());
                e.printStackTrace();
                result = false;
            }
            if (result) {
                log.info("startDiscovery bindService OK");
                boundContext = context;
                poller.startPolling();
            } else {
                log.warn("startDiscovery bindService NOK");
                // After a failed bind the connection is unbound anyway, and an
                // IllegalArgumentException for a never-registered connection is logged and
                // ignored. boundContext stays null, so a later start tries again.
                try {
                    context.unbindService(connection);
                } catch (IllegalArgumentException e) {
                    log.info("startDiscovery connection not registered");
                }
            }
        } else {
            log.info("startDiscovery already started");
        }
    }

    void stopDiscovery() {
        if (boundContext != null) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 112);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    log.error("stopDiscovery RemoteException", e.getMessage());
                    e.printStackTrace();
                }
            }
            log.info("stopDiscovery OK");
            boundContext.unbindService(connection);
            boundContext = null;
            device = null;
            poller.stopPolling();
        } else {
            log.info("stopDiscovery already stopped");
        }
    }

    protected abstract void onResult(String deviceName, BleDevice device);

    private class TimexHandler extends NamedHandler {
        public TimexHandler(String name) {
            super(name);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 112:
                    log.info("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                    // A stop asked for by the service runs the local stop, which also sends code
                    // 112 back while serviceMessenger is still set.
                    stopDiscovery();
                    break;
                case 113:
                    log.info("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                    // The try covers reading the bundle, the lookup and onResult, so an exception
                    // from any of them is logged rather than thrown out of the handler.
                    try {
                        String address = msg.getData().getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                        if (AdapterStateProvider.isValidAddress(address)) {
                            DeviceRegistry registry = BtleDeviceManager.getInstance();
                            // An invalid address leaves device unchanged. A valid one overwrites
                            // it even when the lookup returns null, which clears an earlier result
                            // and stops the poller's reports.
                            device = registry.findDevice(address);
                            BleDevice found = device;
                            if (found != null) {
                                onResult("RUNx50 abcd", found);
                            }
                        }
                    } catch (Exception e) {
                        log.error("handleMessage Exception", e.getMessage());
                        e.printStackTrace();
                    }
                    return;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
