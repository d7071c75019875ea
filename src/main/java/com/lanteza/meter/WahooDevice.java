/*
 * Keeps the app's list of paired sensor devices in a static list that is loaded from and saved to
 * the device table, along with a persisted Bluetooth on/off setting. Each device records a
 * subscription state for heart rate, speed, cadence and power, an indoors-only speed flag, a pedal
 * side and a power scale. init must run first: it reads the setting, loads the list and subscribes
 * a listener that reconnects on app activation or on subsystem state changes. release unsubscribes
 * and stops every device, leaving the list null. The static readers walk the list in order and
 * read current values from the per-device connection obtained through
 * WahooDeviceConnection.getOrCreate.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import app.bike.ConnectionParams;
import app.link.SensorType;
import app.link.Transport;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

final class WahooDevice
{
    /**
     * Mirrors the bluetooth column of the settings row with key 1; init and setBluetoothEnabled
     * keep the two in step.
     */
    private static boolean bluetoothEnabled;

    /**
     * Null until init loads it and again after release; the all*Set methods and stopAll return
     * early on null.
     */
    private static ArrayList devices;
    /**
     * One listener shared by both notifications init subscribes to, kept so release can
     * unsubscribe it.
     */
    private static NotificationListener stateListener;

    private ConnectionParams connectionParams;
    private String name;
    private SubscriptionState heartRateState;
    private SubscriptionState bikeSpeedState;
    private SubscriptionState bikeCadenceState;
    private SubscriptionState bikePowerState;
    /**
     * When set, speed counts only during indoor workouts, as checked in isSpeedIndoorsEnabled.
     */
    private boolean indoorsOnly;
    /**
     * Which pedal side this device's power covers; getPowerAndBalance pairs Left with Right and
     * takes Total on its own.
     */
    private SensorInfo.PedalSide contribution;
    /**
     * Multiplier applied to each raw power reading; the private constructor starts it at 1.0.
     */
    private double powerScale;

    /**
     * Adds and saves only when no device with equal connection params is listed, but reconnects
     * and publishes the notification either way.
     */
    static void addDevice(WahooDevice aDevice)
    {
        if (findDevice(aDevice.getConnectionParams()) == null)
        {
            devices.add(aDevice);
            saveDevices();
        }

        connectAll();

        EventHub.publish("DeviceAddedNotification");
    }

    /**
     * False when Bluetooth is off, the Sensors feature is not allowed, a sensor override is set or
     * the list is null; otherwise true once any listed device is active.
     */
    private static boolean hasActiveSensors()
    {
        if (!isBluetoothEnabled() || !FeatureGate.isAllowed(Feature.Sensors)) return false;

        if (AppUtils.sensorOverride != null) return false;

        ArrayList aDevices = getDevices();

        if (aDevices == null) return false;

        for (Iterator iterator = aDevices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.isActive()) return true;
        }

        return false;
    }

    /**
     * Uses the first wheel reading's index with the current run's total distance; returns null
     * when there is no reading, the index is invalid or the distance is not above zero.
     */
    static Double getCalculatedSpeed()
    {
        IndexedTimestamp speedReading = getFirstSpeedReading();

        if (speedReading != null && AppUtils.isValidIndex(speedReading.index))
        {
            ActivityStore.Totals distanceTotals = ActivityStore.getTotals(RunModel.getRunId());
            if (distanceTotals.getDistance() > 0.0) return AppUtils.computeSpeed(speedReading.index, distanceTotals.getDistance());
        }

        return null;
    }

    /**
     * Reads heart rate from devices whose heart-rate state is On, in list order: the first pass
     * takes the first reading above zero, and the fallback pass takes the first non-null one,
     * which may be zero.
     */
    static Integer getCadenceValue()
    {
        Integer aValue = null;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.getHeartRateState() != SubscriptionState.On) continue;

            WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
            Integer aReading = connection.getHeartrate();

            if (aReading != null && aReading.intValue() > 0)
            {
                aValue = aReading;
                break;
            }
        }

		/* Allow a zero value if no non-zero value is found */

        if (aValue == null)
        {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();)
            {
                WahooDevice aDevice = (WahooDevice) iterator.next();
                if (aDevice.getHeartRateState() != SubscriptionState.On) continue;

                WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
                aValue = connection.getHeartrate();

                if (aValue != null) break;
            }
        }

        return aValue;
    }

    /**
     * Same two passes over devices with cadence On: first an entry whose index is above zero,
     * otherwise the first non-null entry.
     */
    static IndexTimePair getFirstCadenceReading()
    {
        IndexTimePair aValue = null;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.getBikeCadenceState() != SubscriptionState.On) continue;

            WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
            IndexTimePair aReading = connection.getCadenceData();

            if (aReading != null && aReading.index > 0)
            {
                aValue = aReading;
                break;
            }
        }

		/* Allow a zero value if no non-zero value is found */

        if (aValue == null)
        {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();)
            {
                WahooDevice aDevice = (WahooDevice) iterator.next();
                if (aDevice.getBikeCadenceState() != SubscriptionState.On) continue;

                WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
                aValue = connection.getCadenceData();

                if (aValue != null) break;
            }
        }

        return aValue;
    }

    /**
     * Walks power-subscribed devices that report a non-negative power, scaling each reading by
     * that device's power scale. The first single-sided device fixes the side; after that only a
     * device of the opposite side is taken, which ends the loop, and all others are skipped. A
     * Total device met before any single side is taken alone with its connection's balance and
     * also ends the loop. Devices with any other pedal side are ignored.
     */
    static GridPoint getPowerAndBalance()
    {
        GridPoint aValue = null;
        final double kNoLeft = -1.0;
        final double kNoRight = -1.0;

        SensorInfo.PedalSide contribution = SensorInfo.PedalSide.Invalid;
        double power = -1.0,leftPower = kNoLeft,rightPower = kNoRight;
        Integer balance = null;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.getBikePowerState() != SubscriptionState.On) continue;

            Double currentPower;
            WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());

            if (((currentPower = connection.getPower()) != null) && (currentPower.doubleValue() >= 0.0))
            {
                if (contribution == SensorInfo.PedalSide.Left)
                {
                    if (aDevice.getContribution() != SensorInfo.PedalSide.Right) continue;

                    rightPower = currentPower.doubleValue() * aDevice.getPowerScale();

                    break;
                }
                else if (contribution == SensorInfo.PedalSide.Right)
                {
                    if (aDevice.getContribution() != SensorInfo.PedalSide.Left) continue;

                    leftPower = currentPower.doubleValue() * aDevice.getPowerScale();

                    break;
                }
                else if (aDevice.getContribution() == SensorInfo.PedalSide.Left)
                {
                    contribution = SensorInfo.PedalSide.Left;
                    leftPower = currentPower.doubleValue() * aDevice.getPowerScale();
                }
                else if (aDevice.getContribution() == SensorInfo.PedalSide.Right)
                {
                    contribution = SensorInfo.PedalSide.Right;
                    rightPower = currentPower.doubleValue() * aDevice.getPowerScale();
                }
                else if (aDevice.getContribution() == SensorInfo.PedalSide.Total)
                {
                    contribution = SensorInfo.PedalSide.Total;
                    power = currentPower.doubleValue() * aDevice.getPowerScale();
                    balance = connection.getBalance();

                    break;
                }
            }
        }

        // When both sides pass isValidNumber, the total is their sum and the balance is the left
        // share in percent: left 120 and right 80 give 200 with balance 60. If both are 0 the
        // division is NaN, which Math.round turns into 0.
        if (AppUtils.isValidNumber(leftPower) && AppUtils.isValidNumber(rightPower))
        {
            double aPower = leftPower + rightPower;
            double aBalance = 100.0 * leftPower / aPower;

            aValue = new GridPoint((int) Math.round(aPower), (int) Math.round(aBalance));
        }
        else if (AppUtils.isValidNumber(leftPower))
        {
            // When only leftPower passes isValidNumber, the total is taken as twice that side with
            // an even balance of 50: 90 gives 180.
            aValue = new GridPoint((int) Math.round(leftPower * 2.0),50);
        }
        else if (AppUtils.isValidNumber(rightPower))
        {
            aValue = new GridPoint((int) Math.round(rightPower * 2.0),50);
        }
        else if (AppUtils.isValidNumber(power))
        {
            // A Total reading keeps its own balance, or -1 when the connection gave none; when
            // nothing matched, the result stays null.
            aValue = new GridPoint((int) Math.round(power),balance == null ? -1 : balance.intValue());
        }

        return aValue;
    }

    static Double getStubDouble()
    {
        return null;
    }

    static Double getDefaultPower()
    {
        return null;
    }

    /**
     * Same gating as hasActiveSensors, then true when an active device's params use the BTLE
     * transport; this is decided from the device list and its settings, not from a live connection
     * state.
     */
    static boolean hasBtleDeviceConnected()
    {
        if (!isBluetoothEnabled() || !FeatureGate.isAllowed(Feature.Sensors)) return false;

        if (AppUtils.sensorOverride != null) return false;

        ArrayList aDevices = getDevices();

        if (aDevices == null) return false;

        for (Iterator iterator = aDevices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();

            if (aDevice.isActive() && aDevice.getConnectionParams() != null)
            {
                if (aDevice.getConnectionParams().getNetworkType() == Transport.BTLE) return true;
            }
        }

        return false;
    }

    /**
     * Only devices whose speed counts for the current workout are read: first a wheel reading with
     * an index above zero, otherwise the first non-null reading.
     */
    static IndexedTimestamp getFirstSpeedReading()
    {
        IndexedTimestamp aValue = null;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (!aDevice.isSpeedIndoorsEnabled()) continue;

            WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
            IndexedTimestamp aReading = connection.getWheelData();

            if (aReading != null && aReading.index > 0)
            {
                aValue = aReading;
                break;
            }
        }

		/* Allow a zero value if no non-zero value is found */

        if (aValue == null)
        {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();)
            {
                WahooDevice aDevice = (WahooDevice) iterator.next();
                if (!aDevice.isSpeedIndoorsEnabled()) continue;

                WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(aDevice.getConnectionParams());
                aValue = connection.getWheelData();

                if (aValue != null) break;
            }
        }

        return aValue;
    }

    /**
     * Returns the first listed device whose params are equal to aParams, or null when none are.
     */
    static WahooDevice findDevice(ConnectionParams aParams)
    {
        WahooDevice aValue = null;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice currentDevice = (WahooDevice) iterator.next();

            if (currentDevice.getConnectionParams().equals(aParams))
            {
                aValue = currentDevice;
                break;
            }
        }

        return aValue;
    }

    static ArrayList getDevices()
    {
        return devices;
    }

    /**
     * Reads the stored rows rather than the in-memory list and returns true at the first row that
     * uses a transport other than BTLE, or a BTLE sensor type other than heart rate, speed,
     * cadence, speed-cadence or power. Rows that fail to deserialize are skipped, and an empty
     * table gives false.
     */
    static boolean hasWahooSensor()
    {
        SQLStatement statement = new SQLStatement("SELECT connectionParams FROM device ORDER BY id");

        boolean aValue = false;

        while (statement.step())
        {
            String connectionParams = statement.columnString();
            ConnectionParams aParams = null;

            try
            {
                aParams = ConnectionParams.deserialize(connectionParams);
            }
            catch (AssertionError e)
            {
                ApplicationLog.logFormatted("WahooDevice haveWahooOnlySensor", "error, %s", e.toString());
            }

            if (aParams == null) continue;

            if (aParams.getNetworkType() != Transport.BTLE)
            {
                aValue = true;
                break;
            }

            SensorType aSensorType = aParams.getSensorType();

            if (aSensorType != SensorType.HEARTRATE && aSensorType != SensorType.BIKE_SPEED_CADENCE && aSensorType != SensorType.BIKE_SPEED && aSensorType != SensorType.BIKE_CADENCE && aSensorType != SensorType.BIKE_POWER)
            {
                aValue = true;
                break;
            }
        }

        statement.close();

        return aValue;
    }

    static void init()
    {
        ApplicationLog.logDebug("WahooDevice init");

        SQLStatement statement = new SQLStatement("SELECT bluetooth FROM settings WHERE key=1");

        statement.step();

        bluetoothEnabled = statement.columnBoolean();

        statement.close();

        boolean aTracking = AppUtils.isTracking();

        // Bluetooth left on from an earlier session is switched off and persisted if tracking is
        // in progress; when it is off and nothing is tracking, sensors are marked disconnected.
        if (bluetoothEnabled)
        {
            if (aTracking)
            {
                bluetoothEnabled = false;

                SQLStatement anUpdateStatement = new SQLStatement("UPDATE settings SET bluetooth=? WHERE key=1");
                anUpdateStatement.bindBoolean(bluetoothEnabled);
                anUpdateStatement.step();
                anUpdateStatement.close();
            }
        }
        else if (!aTracking) AppUtils.setSensorsDisconnected(true);

        // Loading happens before the listener is subscribed, so a reconnect triggered by a
        // notification sees the list.
        loadDevices();

        // One listener instance is subscribed to both notifications, so it checks the name.
        // release removes it from both with unsubscribeAll.
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", stateListener = new NotificationListener()
        {
            @Override
            public void onNotification(String aName, Object anObject)
            {
                if (aName.equals("DeviceSubsystemStateChangedNotification") || aName.equals("ABApplicationDidBecomeActiveTwoSecondsLaterNotification")) connectAll();
            }
        });

        EventHub.subscribe("DeviceSubsystemStateChangedNotification",stateListener);
    }

    static boolean isBluetoothEnabled()
    {
        return bluetoothEnabled;
    }

    /**
     * For each listed device whose params equal the connection's, turns on every metric the
     * connection reports that has not been configured yet; a metric already set On or Off is left
     * alone. Saves only if something changed.
     */
    static void applySensorState(WahooDeviceConnection aConnection)
    {
        boolean changed = false;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();

            ConnectionParams connectionParams = aConnection.getParams();
            if (aDevice.getConnectionParams().equals(connectionParams))
            {
                if (aConnection.hasHeartrateSensor() && !aDevice.isHeartRateConfigured())
                {
                    aDevice.setHeartRateState(SubscriptionState.On);
                    changed = true;
                }

                if (aConnection.hasWheelSensor() && !aDevice.isBikeSpeedConfigured())
                {
                    aDevice.setBikeSpeedState(SubscriptionState.On);
                    // A newly detected wheel sensor starts counting outdoors too.
                    aDevice.setIndoorsOnly(false);

                    changed = true;
                }

                if (aConnection.isCrankUsable() && !aDevice.isBikeCadenceConfigured())
                {
                    aDevice.setBikeCadenceState(SubscriptionState.On);
                    changed = true;
                }

                if (aConnection.hasPowerSensor() && !aDevice.isBikePowerConfigured())
                {
                    aDevice.setBikePowerState(SubscriptionState.On);
                    changed = true;
                }
            }
        }

        if (changed) saveDevices();
    }

    /**
     * Does nothing if the value is unchanged; otherwise persists it, marks sensors disconnected
     * exactly when turning off, and then connects or stops every device.
     */
    static void setBluetoothEnabled(boolean aBluetooth)
    {
        if (aBluetooth != isBluetoothEnabled())
        {
            bluetoothEnabled = aBluetooth;

            SQLStatement statement = new SQLStatement("UPDATE settings SET bluetooth=? WHERE key=1");

            statement.bindBoolean(bluetoothEnabled);
            statement.step();
            statement.close();

            AppUtils.setSensorsDisconnected(!bluetoothEnabled);

            if (bluetoothEnabled) connectAll(); else disconnectAll();
        }
    }

    private void connectSensor()
    {
        WahooDeviceConnection.getOrCreate(connectionParams).start();
    }

    static void connectAll()
    {
        // hasActiveSensors also covers a null list, so the loop below runs only once devices are
        // loaded.
        if (!hasActiveSensors()) return;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            // Inactive devices are not started, so a device whose only metric is indoors-only
            // speed is not started outside an indoor workout.
            if (aDevice.isActive()) aDevice.connectSensor();
        }
    }

    static void disconnectAll()
    {
        // Every listed device is stopped, active or not; nothing happens when hasItems reports no
        // devices.
        if (!AppUtils.hasItems(devices)) return;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            aDevice.stopDevice();
        }
    }

    private static void stopAll()
    {
        if (devices == null) return;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            aDevice.stopDevice();
        }

        // After this the list is null until init loads it again.
        devices = null;
    }

    static void release()
    {
        if (stateListener != null)
        {
            EventHub.unsubscribeAll(stateListener);
            stateListener = null;
        }

        stopAll();
    }

    /**
     * Returns true as soon as any one device has heart rate set On or Off, false when none has or
     * the list is null; the three methods below follow the same pattern for speed, cadence and
     * power.
     */
    static boolean allHeartRateSet()
    {
        if (devices == null) return false;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.isHeartRateConfigured()) return true;
        }

        return false;
    }

    static boolean allBikeSpeedSet()
    {
        if (devices == null) return false;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.isBikeSpeedConfigured()) return true;
        }

        return false;
    }

    static boolean allBikeCadenceSet()
    {
        if (devices == null) return false;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.isBikeCadenceConfigured()) return true;
        }

        return false;
    }

    static boolean allBikePowerSet()
    {
        if (devices == null) return false;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();
            if (aDevice.isBikePowerConfigured()) return true;
        }

        return false;
    }

    /**
     * Rewrites the whole table: deletes every row, then inserts one row per device with ids 0, 1,
     * 2 and so on in list order, which the ORDER BY id in loadDevices restores. The binds follow
     * the column list exactly, and deactivate resets the cached statement between rows.
     */
    static void saveDevices()
    {
        SQLStatement.executeSql("DELETE FROM device");

        SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO device(id, connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        int id = 0;

        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            WahooDevice aDevice = (WahooDevice) iterator.next();

            statement.bindInt(id++);
            statement.bindString(aDevice.getConnectionParams().serialize());
            statement.bindString(aDevice.getName());
            statement.bindInt(aDevice.getHeartRateState().getValue());
            statement.bindInt(aDevice.getBikeSpeedState().getValue());
            statement.bindInt(aDevice.getBikeCadenceState().getValue());
            statement.bindInt(aDevice.getBikePowerState().getValue());
            statement.bindBoolean(aDevice.isIndoorsOnly());
            statement.bindInt(aDevice.getContribution().getCode());
            statement.bindDouble(aDevice.getPowerScale());

            statement.step();
            statement.deactivate();
        }
    }

    /**
     * Builds a fresh list from the table; the column reads below must follow the SELECT order
     * because each call takes the next column.
     */
    private static void loadDevices()
    {
        devices = new ArrayList();

        WahooDevice aDevice;

        SQLStatement statement = new SQLStatement("SELECT connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale FROM device ORDER BY id");

        while (statement.step())
        {
            aDevice = new WahooDevice();
            String connectionParams = statement.columnString();

            try
            {
                aDevice.connectionParams = ConnectionParams.deserialize(connectionParams);
            }
            catch (AssertionError e)
            {
                ApplicationLog.logFormatted("WahooDevice loadDevices", "error, %s", e.toString());
                //faulty data, handle below
            }

            aDevice.name = statement.columnString();
            // fromValue gives null for a stored number that is not -1, 0 or 1.
            aDevice.heartRateState = SubscriptionState.fromValue(statement.columnInt());
            aDevice.bikeSpeedState = SubscriptionState.fromValue(statement.columnInt());
            aDevice.bikeCadenceState = SubscriptionState.fromValue(statement.columnInt());
            aDevice.bikePowerState = SubscriptionState.fromValue(statement.columnInt());
            aDevice.indoorsOnly = statement.columnBoolean();
            aDevice.contribution = SensorInfo.PedalSide.fromCode(statement.columnInt());
            aDevice.powerScale = statement.columnDouble();

            // Rows without usable params are logged and dropped; because saveDevices deletes every
            // row first, the next save removes them from the table as well.
            if (aDevice.connectionParams == null)
            {
                if (AppUtils.hasText(aDevice.name))
                {
                    ApplicationLog.logFormatted("WahooDevice loadDevices", "%s, not loaded, no connection params", aDevice.name);
                }
                else ApplicationLog.logPair("WahooDevice loadDevices", "not loaded, no connection params");
            }
            else devices.add(aDevice);
        }

        statement.close();
    }

    ConnectionParams getConnectionParams()
    {
        return connectionParams;
    }

    String getName()
    {
        return name;
    }

    SubscriptionState getHeartRateState()
    {
        return heartRateState;
    }

    /**
     * Active when any metric is On, except that speed counts only through isSpeedIndoorsEnabled.
     */
    boolean isActive()
    {
        return heartRateState == SubscriptionState.On || isSpeedIndoorsEnabled() || bikeCadenceState == SubscriptionState.On || bikePowerState == SubscriptionState.On;
    }

    SubscriptionState getBikeSpeedState()
    {
        return bikeSpeedState;
    }

    boolean isIndoorsOnly()
    {
        return indoorsOnly;
    }

    /**
     * Starts every metric as Gone, meaning not yet configured, with the Total pedal side and a
     * scale of 1.0; loadDevices overwrites these with the stored values.
     */
    private WahooDevice()
    {
        super();

        this.heartRateState = SubscriptionState.Gone;
        this.bikeSpeedState = SubscriptionState.Gone;
        this.bikeCadenceState = SubscriptionState.Gone;
        this.bikePowerState = SubscriptionState.Gone;
        this.contribution = SensorInfo.PedalSide.Total;
        this.powerScale = 1.0;
    }

    /**
     * Turns on each metric the connection reports, leaves the rest Gone, and takes the name from
     * WahooConnector for these params.
     */
    WahooDevice(WahooDeviceConnection aConnection)
    {
        this();

        this.connectionParams = aConnection.getParams();
        this.name = WahooConnector.getDeviceName(connectionParams);

        if (aConnection.hasHeartrateSensor()) heartRateState = SubscriptionState.On;
        if (aConnection.hasWheelSensor()) bikeSpeedState = SubscriptionState.On;
        if (aConnection.isCrankUsable()) bikeCadenceState = SubscriptionState.On;
        if (aConnection.hasPowerSensor()) bikePowerState = SubscriptionState.On;
    }

    /**
     * Configured means explicitly On or Off; Gone is the one state applySensorState may still
     * switch to On.
     */
    boolean isHeartRateConfigured()
    {
        return heartRateState == SubscriptionState.Off || heartRateState == SubscriptionState.On;
    }

    boolean isSpeedIndoorsEnabled()
    {
        // On with indoorsOnly set counts only while UserActivity reports an indoor workout; On
        // without it always counts.
        return bikeSpeedState == SubscriptionState.On && (!indoorsOnly || UserActivity.isIndoorWorkout());
    }

    boolean isBikeSpeedConfigured()
    {
        return bikeSpeedState == SubscriptionState.Off || bikeSpeedState == SubscriptionState.On;
    }

    SubscriptionState getBikeCadenceState()
    {
        return bikeCadenceState;
    }

    boolean isBikeCadenceConfigured()
    {
        return bikeCadenceState == SubscriptionState.Off || bikeCadenceState == SubscriptionState.On;
    }

    SubscriptionState getBikePowerState()
    {
        return bikePowerState;
    }

    boolean isBikePowerConfigured()
    {
        return bikePowerState == SubscriptionState.Off || bikePowerState == SubscriptionState.On;
    }

    void setHeartRateState(SubscriptionState aState)
    {
        this.heartRateState = aState;
    }

    void setName(String aName)
    {
        this.name = aName;
    }

    void setIndoorsOnly(boolean indoorsOnly)
    {
        this.indoorsOnly = indoorsOnly;
    }

    void setBikeSpeedState(SubscriptionState aState)
    {
        this.bikeSpeedState = aState;
    }

    void setBikeCadenceState(SubscriptionState aState)
    {
        this.bikeCadenceState = aState;
    }

    void setBikePowerState(SubscriptionState aState)
    {
        this.bikePowerState = aState;
    }

    SensorInfo.PedalSide getContribution()
    {
        return contribution;
    }

    void setContribution(SensorInfo.PedalSide aContribution)
    {
        this.contribution = aContribution;
    }

    double getPowerScale()
    {
        return powerScale;
    }

    void setPowerScale(double aPowerScale)
    {
        this.powerScale = aPowerScale;
    }

    void stopDevice()
    {
        WahooDeviceConnection.getOrCreate(connectionParams).stopConnection();
    }

    /**
     * Stored in the device table as integers: Gone -1, Off 0, On 1.
     */
    enum SubscriptionState
    {
        Gone(-1),

        Off(0),

        On(1);

        private final int value;

        private SubscriptionState(int aValue)
        {
            value = aValue;
        }

        int getValue()
        {
            return value;
        }

        private static final SparseArray valuesById = new SparseArray();

        static
        {
			/* Keep the first constant registered for each value. */

            for (SubscriptionState aState : EnumSet.allOf(SubscriptionState.class))
            {
                if (valuesById.get(aState.getValue()) == null) valuesById.put(aState.getValue(),aState);
            }
        }

        /**
         * Returns null for any number without a constant, since SparseArray.get yields null for a
         * missing key.
         */
        static SubscriptionState fromValue(int aState)
        {
            return ((SubscriptionState) valuesById.get(aState));
        }
    }
}
