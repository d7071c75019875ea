/*
 * Manages one sensor connection per ConnectionParams, kept in a static set that init() creates and
 * getOrCreate() fills. start() reuses or opens a link through the connector and registers this
 * object as listener on each capability. The callbacks store the latest value with a timestamp.
 * Getters return a value only while it is fresh; otherwise they return a sentinel when the sensor
 * is connected with that capability, and null when it is not. A repeating timer reconnects dropped
 * links after a delay. App background and active notifications release and restore every instance,
 * and release() tears everything down, so init() must run again first.
 */
package com.lanteza.meter;

import android.os.Bundle;

import app.bike.ConnectionParams;
import app.capability.SignalMonitor;
import app.capability.CadenceSensor;
import app.capability.DistanceSensor;
import app.capability.GradeControl;
import app.capability.InfoReader;
import app.capability.PowerMeter;
import app.capability.SensorMessages;
import app.capability.SpeedControl;
import app.capability.TrainerControl;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.SensorType;
import app.link.Transport;
import app.sensor.SensorConnection;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class WahooDeviceConnection implements SensorConnection.SensorConnectionListener, TrainerControl.HeartrateListener, GradeControl.GradeListener, DistanceSensor.DistanceListener, SpeedControl.SpeedListener, PowerMeter.PowerListener, CadenceSensor.CadenceObserver {
    /**
     * One listener shared by all instances; init() subscribes it and release() unsubscribes it.
     */
    private static NotificationListener notificationReceiver;
    /**
     * Null before init(). release() sets it back to null when it held any instance, and
     * getOrCreate() dereferences it without a check.
     */
    private static Set instances;
    /**
     * Pre-incremented before each configured ANT connection is opened, so the first one gets id 1;
     * shared by all instances.
     */
    private static int connectionCounter;
    /**
     * Message types already logged, so connect() and onCapabilityDetected() log each type at most
     * once per instance.
     */
    private final Set loggedMessages = new HashSet<>();
    /**
     * Data types seen via onReading(CadenceReading), onFullReading and onSnapshot respectively.
     * Besides de-duplicating logs, hasCruxData reads all three, so SPEED counts as a speed source
     * only after one of these callbacks has reported it.
     */
    private final Set instantTypes = new HashSet<>();
    private final Set rateTypes = new HashSet<>();
    private final Set deltaTypes = new HashSet<>();
    /**
     * Set by start() and cleared only by stopConnection(). Background handling leaves it set, so
     * reconnectAll() knows which instances to bring back.
     */
    private boolean started;
    private ConnectionParams params;
    /**
     * The *Time fields hold nowSeconds() at the last matching callback. They start at 0.0, so each
     * getter treats its value as stale until a first reading arrives.
     */
    private double crankUpdateTime;
    private int crankIndex;
    private long crankTimestamp;
    private SensorConnection connection;
    private double powerValue;
    private double powerTime;
    private int contribution;
    private double contributionTime;
    private int heartrate;
    private double heartrateTime;
    private double wheelUpdateTime;
    private double wheelTime;
    private double wheelIndex;
    private double wheelRpm;
    /**
     * Only ever added to, never reset here, so the total keeps growing across reconnects for the
     * life of the instance.
     */
    private double accumulatedRevs;
    private double antSpeedTime;
    private WahooConnector.DeviceEvent deviceEvent;
    private DelayedTaskQueue taskQueue;
    private RepeatingTimer timer;

    private WahooDeviceConnection() {
    }

    /**
     * Stops timers and drops each link but keeps started true. reconnectAll() then reconnects the
     * same instances when the app becomes active.
     */
    private static void onEnterBackground() {
        if (AppUtils.isNotEmpty(instances)) {
            Iterator iterator = instances.iterator();
            while (iterator.hasNext()) {
                WahooDeviceConnection wahooDeviceConnection = (WahooDeviceConnection) iterator.next();
                wahooDeviceConnection.stopTimers();
                wahooDeviceConnection.releaseConnection();
            }
        }
    }

    /**
     * Unregisters this object from every capability before removing the connection listener and
     * disconnecting. Nulling connection makes getConnectionState() report DISCONNECTED and makes
     * connect() fetch or open a new link.
     */
    private void releaseConnection() {
        if (connection != null) {
            Iterator iterator = connection.getCapabilities().iterator();
            while (iterator.hasNext()) {
                SensorMessages.MessageType messageType = (SensorMessages.MessageType) iterator.next();
                SensorMessages sensorMessages = connection.getCapability(messageType);
                if (sensorMessages != null) {
                    applyCapability(sensorMessages, messageType, false);
                }
            }
            connection.removeListener(this);
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Each handled message type is paired with one listener interface this class implements;
     * connect true registers and false unregisters. Other types, such as Battery and DeviceInfo,
     * get no listener and are only polled by getters.
     */
    private void applyCapability(SensorMessages sensorMessages, SensorMessages.MessageType messageType, boolean connect) {
        switch (messageType) {
            case Heartrate:
                TrainerControl trainerControl = (TrainerControl) sensorMessages;
                if (connect) {
                    trainerControl.addCallback(this);
                    break;
                } else {
                    trainerControl.removeCallback(this);
                    break;
                }
            case CrankRevs:
                DistanceSensor distanceSensor = (DistanceSensor) sensorMessages;
                if (connect) {
                    distanceSensor.addListener(this);
                    break;
                } else {
                    distanceSensor.removeListener(this);
                    break;
                }
            case WheelRevs:
                GradeControl gradeControl = (GradeControl) sensorMessages;
                if (connect) {
                    gradeControl.setGradeListener(this);
                    break;
                } else {
                    gradeControl.removeGradeListener(this);
                    break;
                }
            case BikePower:
                SpeedControl speedControl = (SpeedControl) sensorMessages;
                if (connect) {
                    speedControl.setSpeedListener(this);
                    break;
                } else {
                    speedControl.removeSpeedListener(this);
                    break;
                }
            case BikePedalPowerContribution:
                PowerMeter powerMeter = (PowerMeter) sensorMessages;
                if (connect) {
                    powerMeter.addPowerListener(this);
                    break;
                } else {
                    powerMeter.removePowerListener(this);
                    break;
                }
            case CruxCapability:
                CadenceSensor cadenceSensor = (CadenceSensor) sensorMessages;
                if (connect) {
                    cadenceSensor.addObserver(this);
                    break;
                } else {
                    cadenceSensor.removeObserver(this);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stores the event on every instance whose params equal the event device's info. With no
     * instances, or before init(), nothing happens.
     */
    static void updateDeviceEvent(WahooConnector.DeviceEvent deviceEvent) {
        if (AppUtils.isNotEmpty(instances)) {
            Iterator iterator = instances.iterator();
            while (iterator.hasNext()) {
                WahooDeviceConnection wahooDeviceConnection = (WahooDeviceConnection) iterator.next();
                if (wahooDeviceConnection.params.equals(deviceEvent.device.getDeviceInfo())) {
                    wahooDeviceConnection.deviceEvent = deviceEvent;
                }
            }
        }
    }

    /**
     * Repeated calls with equal params share one instance and its connection state. Calling this
     * before init() throws NullPointerException on the null set.
     */
    static WahooDeviceConnection getOrCreate(ConnectionParams params) {
        WahooDeviceConnection sensorConnection = null;
        Iterator iterator = instances.iterator();
        while (iterator.hasNext()) {
            WahooDeviceConnection wahooDeviceConnection = (WahooDeviceConnection) iterator.next();
            if (wahooDeviceConnection.params != null && wahooDeviceConnection.params.equals(params)) {
                sensorConnection = wahooDeviceConnection;
                break;
            }
        }
        if (sensorConnection == null) {
            sensorConnection = new WahooDeviceConnection();
            sensorConnection.params = params;
            instances.add(sensorConnection);
        }
        return sensorConnection;
    }

    /**
     * Dereferences connection without a check; getSensorTypeFlags() and getSensorLabel() test for
     * null before calling this and hasSpeedSource().
     */
    private boolean hasCrankCapability() {
        return connection.getCapability(SensorMessages.MessageType.CrankRevs) != null;
    }

    private boolean hasSpeedSource() {
        return hasCruxData(CruxDataType.SPEED) || connection.getCapability(SensorMessages.MessageType.WheelRevs) != null;
    }

    /**
     * Unlike the getCapability() checks elsewhere, this asks whether the connection's getDevices()
     * collection contains the type. A null connection gives false.
     */
    private boolean hasCapability(SensorMessages.MessageType messageType) {
        if (connection != null) {
            return connection.getDevices().contains(messageType);
        }
        return false;
    }

    private boolean hasCruxData(CruxDataType cruxDataType) {
        return instantTypes.contains(cruxDataType) || rateTypes.contains(cruxDataType) || deltaTypes.contains(cruxDataType);
    }

    private void logMessageOnce(SensorMessages.MessageType messageType, String prefix) {
        if (!loggedMessages.contains(messageType)) {
            ApplicationLog.logFormatted(prefix, "%s, %s, %s", WahooConnector.getDeviceName(params), WahooConnector.getDeviceAddress(params), messageType.toString());
            loggedMessages.add(messageType);
        }
    }

    /**
     * De-duplicates per set, so one data type can be logged once by each of the three callbacks
     * that pass different sets.
     */
    private void logCruxOnce(CruxDataType cruxDataType, Set set, String prefix) {
        if (!set.contains(cruxDataType)) {
            ApplicationLog.logFormatted(prefix, "%s, %s, %s", WahooConnector.getDeviceName(params), WahooConnector.getDeviceAddress(params), cruxDataType.toString());
            set.add(cruxDataType);
        }
    }

    // Bit flags: 1 heart rate, 2 speed, 8 cadence, 16 power.
    private int getSensorTypeFlags() {
        // Example: a link with heart rate and power capabilities but no speed or crank source
        // gives 1 | 16 = 17; with no connection the result is 0.
        int i = 0;
        if (connection != null) {
            boolean hasHeartrate = connection.getCapability(SensorMessages.MessageType.Heartrate) != null;
            boolean hasSpeedSource = hasSpeedSource();
            boolean hasCrankCapability = hasCrankCapability();
            boolean hasPower = connection.getCapability(SensorMessages.MessageType.BikePower) != null;
            if (hasHeartrate) {
                i = 1;
            }
            if (hasSpeedSource) {
                i |= 2;
            }
            if (hasCrankCapability) {
                i |= 8;
            }
            if (hasPower) {
                return i | 16;
            }
            return i;
        }
        return 0;
    }

    /**
     * Creates each object only when it is absent, so start() and reconnectAll() can call this
     * repeatedly without stacking timers.
     */
    private void startTimers() {
        if (taskQueue == null) {
            taskQueue = new DelayedTaskQueue();
        }
        if (timer == null) {
            timer = new RepeatingTimer(30.0d, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer repeatingTimer) {
                    if (started) {
                        ConnectionState connectionState = getConnectionState();
                        // CONNECTING also counts as healthy, so only a settled non-connected state
                        // triggers a retry.
                        if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.CONNECTING) {
                            ApplicationLog.logFormatted("WahooDeviceConnection reconnect", "%s, %s", WahooConnector.getDeviceName(params), WahooConnector.getDeviceAddress(params));
                            // Releasing first makes the delayed connect() ask the connector afresh
                            // instead of keeping the dead connection object.
                            releaseConnection();
                            taskQueue.postAfter(10.0d, new DelayedTaskQueue.Callback() {
                                @Override
                                void onResult(Object value) {
                                    // Checked again because stopConnection() may have run during
                                    // the delay.
                                    if (started) {
                                        connect();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Nulling both lets startTimers() build fresh ones later.
     */
    private void stopTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (taskQueue != null) {
            taskQueue.cancelAll();
            taskQueue = null;
        }
    }

    /**
     * Replaces instances with an empty set on each call, dropping any it held. It then subscribes
     * one shared listener to the background notification and the delayed became-active
     * notification.
     */
    static void init() {
        ApplicationLog.logDebug("WahooDeviceConnection init");
        instances = new HashSet<>();
        notificationReceiver = new NotificationListener() {
            @Override
            public void onNotification(String name, Object info) {
                switch (name) {
                    case "ABApplicationDidEnterBackgroundNotification":
                        WahooDeviceConnection.onEnterBackground();
                        return;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        WahooDeviceConnection.reconnectAll();
                        return;
                    default:
                        return;
                }
            }
        };
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationReceiver);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification", notificationReceiver);
    }

    /**
     * Stops every started instance, then discards the registry. An empty registry is left as an
     * empty set instead of null.
     */
    static void release() {
        if (notificationReceiver != null) {
            EventHub.unsubscribeAll(notificationReceiver);
            notificationReceiver = null;
        }
        if (AppUtils.isNotEmpty(instances)) {
            Iterator iterator = instances.iterator();
            while (iterator.hasNext()) {
                ((WahooDeviceConnection) iterator.next()).stopConnection();
            }
            instances = null;
        }
    }

    /**
     * Does nothing unless started. It first asks the connector for an existing link and opens one
     * only when none exists. Capabilities present at this point get listeners here; later ones
     * arrive through onCapabilityDetected().
     */
    private void connect() {
        if (started) {
            connection = WahooConnector.getConnection(params);
            if (connection == null) {
                // ANT speed and speed-cadence sensors are opened with a fixed configuration object
                // and a fresh id; every other sensor uses the plain open call.
                if (params.getNetworkType() == Transport.ANT && (params.getSensorType() == SensorType.BIKE_SPEED || params.getSensorType() == SensorType.BIKE_SPEED_CADENCE)) {
                    connection = WahooConnector.openConnectionWithConfig(params, new CruxTrackCfg() {
                        @Override
                        protected String onGetValueStr(int group, int key) {
                            return null;
                        }

                        @Override
                        protected long onGetValuePtr(int group, int key) {
                            return 0L;
                        }

                        // Returns fixed numbers for keys 12, 13 and 39 in any group, and
                        // Float.MAX_VALUE for every other key. The string and pointer getters
                        // return null and 0L, and all setters ignore their input.
                        @Override
                        public float onGetValueNum(int group, int key) {
                            switch (key) {
                                case 12:
                                    return 1.0f;
                                case 13:
                                    return 0.0f;
                                case 39:
                                    return 1.0f;
                                default:
                                    return Float.MAX_VALUE;
                            }
                        }

                        @Override
                        protected void onSetValueStr(int group, int key, String str) {
                        }

                        @Override
                        protected void onSetValueNum(int group, int key, float value) {
                        }

                        @Override
                        protected boolean onSetValuePtr(int group, int key, long nativeObjectPointer) {
                            return false;
                        }
                    }, ++connectionCounter, this);
                } else {
                    connection = WahooConnector.openConnection(params, this);
                }
            }
            // Opening can fail and leave connection null. The timer then retries, because
            // getConnectionState() reports DISCONNECTED.
            if (connection != null) {
                Iterator iterator = connection.getCapabilities().iterator();
                while (iterator.hasNext()) {
                    SensorMessages.MessageType messageType = (SensorMessages.MessageType) iterator.next();
                    logMessageOnce(messageType, "WahooDeviceConnection connect");
                    SensorMessages sensorMessages = connection.getCapability(messageType);
                    if (sensorMessages != null) {
                        applyCapability(sensorMessages, messageType, true);
                    }
                }
            }
        }
    }

    private ConnectionState getConnectionState() {
        return connection != null ? connection.getConnectionState() : ConnectionState.DISCONNECTED;
    }

    /**
     * Wall-clock seconds since the epoch with a millisecond fraction. All freshness windows below
     * compare these values.
     */
    private static double nowSeconds() {
        return ((double) Calendar.getInstance().getTimeInMillis()) / 1000.0d;
    }

    /**
     * Only started instances that are not CONNECTED are reconnected. Their timers are restarted
     * because onEnterBackground() stopped them.
     */
    private static void reconnectAll() {
        if (AppUtils.isNotEmpty(instances)) {
            Iterator iterator = instances.iterator();
            while (iterator.hasNext()) {
                WahooDeviceConnection wahooDeviceConnection = (WahooDeviceConnection) iterator.next();
                if (wahooDeviceConnection.started && !wahooDeviceConnection.isConnected()) {
                    wahooDeviceConnection.connect();
                    wahooDeviceConnection.startTimers();
                }
            }
        }
    }

    WahooConnector.DeviceEvent getDeviceEvent() {
        return deviceEvent;
    }

    /**
     * Returns null when there is no connection, no battery capability or no reading, and also for
     * any quality other than the three handled.
     */
    String getBatteryLabel() {
        if (connection != null) {
            SignalMonitor batteryCapability = (SignalMonitor) connection.getCapability(SensorMessages.MessageType.Battery);
            if (batteryCapability != null) {
                SignalMonitor.SignalReading batteryStatus = batteryCapability.getReading();
                if (batteryStatus != null) {
                    switch (batteryStatus.getQuality()) {
                        case CRITICAL:
                            return AppUtils.getString("BatteryLevelLow");
                        case LOW:
                            return AppUtils.getString("BatteryLevelMedium");
                        case GOOD:
                            return AppUtils.getString("BatteryLevelHigh");
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Example: with the last crank reading at t=100.0, a call at 101.5 returns the stored pair. At
     * 102.5 it returns (-1, -1) if connected with a crank-revs capability, otherwise null.
     */
    IndexTimePair getCadenceData() {
        if (nowSeconds() - crankUpdateTime < 2.0d) {
            return new IndexTimePair(crankIndex, crankTimestamp);
        }
        if (isConnected() && connection.getCapability(SensorMessages.MessageType.CrankRevs) != null) {
            return new IndexTimePair(-1, -1L);
        }
        return null;
    }

    /**
     * Same 2-second scheme as getCadenceData(), with -1.0 as the sentinel; the stored value comes
     * from onSpeedUpdate().
     */
    Double getPower() {
        if (nowSeconds() - powerTime < 2.0d) {
            return powerValue;
        }
        if (isConnected() && connection.getCapability(SensorMessages.MessageType.BikePower) != null) {
            return -1.0d;
        }
        return null;
    }

    String getFirmwareRevision() {
        if (connection != null) {
            InfoReader infoReader = (InfoReader) connection.getCapability(SensorMessages.MessageType.DeviceInfo);
            if (infoReader != null) {
                return infoReader.readInfo(InfoReader.InfoField.FIRMWARE_REVISION);
            }
            return null;
        }
        return null;
    }

    /**
     * Uses a 10-second window, and its sentinel is 0 rather than -1.
     */
    Integer getHeartrate() {
        if (nowSeconds() - heartrateTime < 10.0d) {
            return heartrate;
        }
        if (isConnected() && connection.getCapability(SensorMessages.MessageType.Heartrate) != null) {
            return 0;
        }
        return null;
    }

    /**
     * Rounds the same stored value as getPower(); for example, 187.6 gives 188.
     */
    Integer getPowerWatts() {
        if (nowSeconds() - powerTime < 2.0d) {
            return (int) Math.round(powerValue);
        }
        if (isConnected() && connection.getCapability(SensorMessages.MessageType.BikePower) != null) {
            return -1;
        }
        return null;
    }

    /**
     * Follows the 2-second scheme, with the contribution from onReading(PowerReading) and -1 as
     * the sentinel.
     */
    Integer getBalance() {
        if (nowSeconds() - contributionTime < 2.0d) {
            return contribution;
        }
        if (isConnected() && connection.getCapability(SensorMessages.MessageType.BikePedalPowerContribution) != null) {
            return -1;
        }
        return null;
    }

    /**
     * Non-ANT links report the stored grade-update pair. ANT links report wheelRpm times 60 and
     * the rounded running total: wheelRpm 2.0 and accumulatedRevs 12.6 give (120, 13). Both use a
     * 5-second window.
     */
    IndexedTimestamp getWheelData() {
        double dNowSeconds = nowSeconds();
        if (params.getNetworkType() != Transport.ANT) {
            if (dNowSeconds - wheelUpdateTime < 5.0d) {
                return new IndexedTimestamp((int) Math.round(wheelIndex), Math.round(wheelTime));
            } else if (isConnected() && connection.getCapability(SensorMessages.MessageType.WheelRevs) != null) {
                return new IndexedTimestamp(-1, -1L);
            }
        } else if (dNowSeconds - antSpeedTime < 5.0d) {
            return new IndexedTimestamp((int) Math.round(wheelRpm * 60.0d), Math.round(accumulatedRevs));
        } else {
            // The ANT sentinel depends on SPEED having been seen in a callback, not on a
            // capability.
            if (isConnected() && hasCruxData(CruxDataType.SPEED)) {
                return new IndexedTimestamp(-1, -1L);
            }
        }
        return null;
    }

    /**
     * Requires the crank-revs type in getDevices() and a device name that does not contain the
     * literal checked here.
     */
    boolean isCrankUsable() {
        return hasCapability(SensorMessages.MessageType.CrankRevs) && !params.getDeviceName().contains("TICKR");
    }

    boolean hasPowerSensor() {
        return hasCapability(SensorMessages.MessageType.BikePower);
    }

    boolean hasWheelSensor() {
        return hasCapability(SensorMessages.MessageType.WheelRevs);
    }

    boolean hasHeartrateSensor() {
        return hasCapability(SensorMessages.MessageType.Heartrate);
    }

    boolean isConnected() {
        return getConnectionState() == ConnectionState.CONNECTED;
    }

    SensorConnection getConnection() {
        return connection;
    }

    /**
     * Speed readings are stored in the power fields, so getPower() and getPowerWatts() report this
     * value.
     */
    @Override
    public void onSpeedUpdate(SpeedControl.SpeedReading speedReading) {
        powerValue = speedReading.getSpeedValue();
        powerTime = nowSeconds();
    }

    /**
     * Builds a comma-joined list in this order: heart rate, then speed and cadence (combined when
     * both exist, otherwise whichever one is present), then power. With no connection it returns
     * the empty string.
     */
    String getSensorLabel() {
        String label = "";
        if (connection != null) {
            boolean hasHeartrate = connection.getCapability(SensorMessages.MessageType.Heartrate) != null;
            boolean hasSpeedSource = hasSpeedSource();
            boolean hasCrankCapability = hasCrankCapability();
            boolean hasPower = connection.getCapability(SensorMessages.MessageType.BikePower) != null;
            if (hasHeartrate) {
                label = AppUtils.join("", ", ", AppUtils.getString("SensorsHeartRateType"));
            }
            if (hasSpeedSource && hasCrankCapability) {
                label = AppUtils.join(label, ", ", AppUtils.getString("SensorsBikeSpeedCadenceType"));
            } else if (hasSpeedSource) {
                label = AppUtils.join(label, ", ", AppUtils.getString("SensorsBikeSpeedType"));
            } else if (hasCrankCapability) {
                label = AppUtils.join(label, ", ", AppUtils.getString("SensorsBikeCadenceType"));
            }
            if (hasPower) {
                label = AppUtils.join(label, ", ", AppUtils.getString("SensorsBikePowerType"));
            }
        }
        return label;
    }

    /**
     * Rounds to the nearest int and records the time for getBalance()'s 2-second window.
     */
    @Override
    public void onReading(PowerMeter.PowerReading powerReading) {
        contribution = Math.round(powerReading.getPowerValue());
        contributionTime = nowSeconds();
    }

    /**
     * Stores getSpeedCode() as the heart rate and records the time for getHeartrate()'s 10-second
     * window.
     */
    @Override
    public void onReading(TrainerControl.TrainerSpeedReading heartrateReading) {
        heartrate = heartrateReading.getSpeedCode();
        heartrateTime = nowSeconds();
    }

    /**
     * Calls the connector's start on every call, but connects and starts timers only once, when
     * the network type reports ready. If it is not ready, started stays false and a later call can
     * retry.
     */
    void start() {
        WahooConnector.start();
        if (WahooConnector.isReady(params.getNetworkType()) && !started) {
            started = true;
            connect();
            startTimers();
        }
    }

    /**
     * Data is only logged once per type.
     */
    @Override
    public void onReading(CadenceSensor.CadenceReading instantData) {
        logCruxOnce(instantData.getDataType(), instantTypes, "WahooDeviceConnection onCruxInstantData");
    }

    /**
     * Publishes a notification on every state change. The analytics event carrying
     * getSensorTypeFlags() is logged only on CONNECTED.
     */
    @Override
    public void onConnectionStateChanged(SensorConnection sensorConnection, ConnectionState connectionState) {
        ApplicationLog.logFormatted("WahooDeviceConnection onSensorConnectionStateChanged", "%s, %s, %s", WahooConnector.getDeviceName(params), WahooConnector.getDeviceAddress(params), connectionState.toString());
        EventHub.publish("DeviceConnectionStateChangedNotification");
        if (connectionState == ConnectionState.CONNECTED) {
            Bundle bundle = new Bundle();
            bundle.putInt("sensor_type", getSensorTypeFlags());
            EventLoggerStubs.logEvent("ab_sensor_connect", bundle);
        }
    }

    /**
     * Has no effect unless started. Timers stop before the release so no tick schedules a
     * reconnect meanwhile.
     */
    void stopConnection() {
        if (started) {
            stopTimers();
            releaseConnection();
            started = false;
        }
    }

    @Override
    public void onError(SensorConnection sensorConnection, DeviceError deviceError) {
        ApplicationLog.logFormatted("WahooDeviceConnection onSensorConnectionError", "%s, %s, %s", WahooConnector.getDeviceName(params), WahooConnector.getDeviceAddress(params), deviceError.toString());
    }

    /**
     * Every type is recorded in rateTypes, but only SPEED changes state. The first value replaces
     * wheelRpm, and the second is added to the total: readings of 1.5 and 2.0 raise
     * accumulatedRevs by 3.5.
     */
    @Override
    public void onFullReading(CadenceSensor.CadenceFullReading rateData) {
        CruxDataType type = rateData.getFirstDataType();
        logCruxOnce(type, rateTypes, "WahooDeviceConnection onCruxRateAccumData");
        double rpm = rateData.getFirstValue();
        double revs = rateData.getSecondValue();
        switch (type) {
            case SPEED:
                wheelRpm = rpm;
                accumulatedRevs += revs;
                antSpeedTime = nowSeconds();
                return;
            default:
                return;
        }
    }

    /**
     * The resistance value becomes the wheel index and the grade becomes the wheel time; both are
     * used by non-ANT getWheelData().
     */
    @Override
    public void onGradeUpdate(GradeControl.GradeState gradeState) {
        wheelIndex = gradeState.getResistance().getValue();
        wheelTime = gradeState.getGrade();
        wheelUpdateTime = nowSeconds();
    }

    /**
     * Registers the listener for a capability that appeared after connect(), then passes this
     * instance to applySensorState().
     */
    @Override
    public void onCapabilityDetected(SensorConnection sensorConnection, SensorMessages.MessageType messageType) {
        logMessageOnce(messageType, "WahooDeviceConnection onNewCapabilityDetected");
        SensorMessages sensorMessages = sensorConnection.getCapability(messageType);
        if (sensorMessages != null) {
            applyCapability(sensorMessages, messageType, true);
        }
        WahooDevice.applySensorState(this);
    }

    @Override
    public void onSnapshot(CadenceSensor.CadenceSnapshot deltaData) {
        logCruxOnce(deltaData.getDataType(), deltaTypes, "WahooDeviceConnection onCruxDeltaData");
    }

    /**
     * Feeds getCadenceData(): the unit value is truncated to an int crank index and the weight is
     * truncated to a long timestamp.
     */
    @Override
    public void onReading(DistanceSensor.DistanceReading distanceReading) {
        crankIndex = (int) distanceReading.getUnit().getValue();
        crankTimestamp = (long) distanceReading.getWeight();
        crankUpdateTime = nowSeconds();
    }

    ConnectionParams getParams() {
        return params;
    }
}
