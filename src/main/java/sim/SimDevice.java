/*
 * Runs a simulated sensor. connect registers helpers if there are none, records the start uptime,
 * marks the device connected and restarts a 100 ms poller on the main looper. Each poll passes the
 * wall clock, the uptime and the time since connect to onTick, and every tenth poll to onSample as
 * well. Helpers reach the device through the command handler, whose writes go to handleCommand.
 * disconnect stops the poller before the state changes.
 */
package sim;

import android.content.Context;
import android.os.Looper;

import activity.download.WriteCommandFeature;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.capability.SensorMessages;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.log.LogHelper;
import app.log2.Poller;
import app.time.TimeUtils;

/**
 * A simulated sensor. While connected it ticks every 100 ms on the main thread and takes a sample
 * every second; subclasses turn these into packets for their helpers. Each call gets the wall
 * clock time, the uptime, and the milliseconds since connecting.
 */
public abstract class SimDevice extends AbstractDevice {

    private static final int TICK_MS = 100;
    /**
     * Ten ticks of 100 ms give one sample per second.
     */
    private static final int TICKS_PER_SAMPLE = 10;

    /** Host of the helpers; commands they write go to {@link #handleCommand}. */
    protected final WriteCommandFeature.CommandHandler device = new WriteCommandFeature.CommandHandler() {
        @Override
        public boolean send(Object object, byte[] bytes) {
            return handleCommand(object, bytes);
        }

        @Override
        public BikeModel getQuality() {
            return SimDevice.this.getQuality();
        }

        @Override
        public boolean isEnabledHost() {
            // Helpers see the host as enabled only while the state is CONNECTED, so this turns
            // false as soon as disconnect sets the state.
            return getConnectionState() == ConnectionState.CONNECTED;
        }

        @Override
        public SensorMessages getHelperFor(SensorMessages.MessageType capability) {
            return SimDevice.this.getHelperFor(capability);
        }

        @Override
        public void requestCapability(SensorMessages.MessageType capability) {
            // A capability request from a helper is passed to the device listener as a data change
            // of this device.
            getListener().onDataChanged(SimDevice.this, capability);
        }
    };

    private final Poller ticker = new Poller(TICK_MS, Looper.getMainLooper(), "SIMDevice") {
        @Override
        protected void onPoll() {
            onTimer(getPollCount());
        }
    };

    private ConnectionState state = ConnectionState.DISCONNECTED;
    private long startUptime;

    protected SimDevice(Context context, ConnectionParams sensorInfo, AbstractDevice.DeviceListener listener) {
        super(context, sensorInfo, listener);
    }

    /**
     * onTimer passes the wall clock in ms, the uptime in ms and the ms since connect, in that
     * order.
     */
    protected abstract void onTick(long time, long timeNanos, long sampleProcessingTimeNanos);

    protected abstract void onSample(long time, long timeNanos, long sampleProcessingTimeNanos);

    protected abstract String getDeviceName();

    /**
     * A command written by a helper; true if the simulator takes it.
     */
    protected boolean handleCommand(Object command, byte[] data) {
        // By default every command is logged and refused; simulators that accept commands override
        // this.
        LogHelper.warn2(getDeviceName(), "handleCommand unsupported", command);
        return false;
    }

    /** Registers the helpers; called on connect. */
    public void initHelper() {
        LogHelper.info(getDeviceName(), "initHelper");
    }

    private void onTimer(long tickCount) {
        long time = System.currentTimeMillis();
        long uptime = TimeUtils.uptimeMs();
        // Measured from the startUptime that connect sets, so each connect restarts the count at
        // 0.
        long elapsed = uptime - startUptime;
        onTick(time, uptime, elapsed);
        // Only ticks whose count is a multiple of 10, such as 10 or 20, also sample, and always
        // after onTick.
        if (tickCount % TICKS_PER_SAMPLE == 0) {
            onSample(time, uptime, elapsed);
        }
    }

    private void setState(ConnectionState newState) {
        synchronized (this) {
            // A repeated state returns early, so listeners get no duplicate notification. The
            // notification itself runs after the lock is released.
            if (state == newState) return;
            state = newState;
        }
        notifyConnectionState(newState);
    }

    @Override
    protected String getName() {
        return getDeviceName();
    }

    @Override
    public void connect() {
        LogHelper.info(getDeviceName(), "connect");
        // Helpers are registered only once, so a reconnect does not add them again.
        if (helpers.isEmpty()) {
            initHelper();
        }
        // startUptime is set before the ticker restarts, so the first tick already measures from
        // this connect.
        startUptime = TimeUtils.uptimeMs();
        setState(ConnectionState.CONNECTED);
        ticker.restart();
    }

    @Override
    public void disconnect() {
        LogHelper.info(getDeviceName(), "disconnect");
        // The poller stops before the state turns DISCONNECTED.
        ticker.stopPolling();
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        return state;
    }

    @Override
    protected WriteCommandFeature.CommandHandler getDataHelper() {
        return device;
    }
}
