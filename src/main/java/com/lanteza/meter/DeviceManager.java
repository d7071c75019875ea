/*
 * Keeps a registry of Bluetooth sensors, each a SensorInfo, in a shared static list, and answers
 * live heart rate, cadence, speed and power questions by scanning that list. init must run first:
 * it reconciles the stored Bluetooth setting with the platform flag, then loads devices from the
 * JSON property store, or migrates them from the database table. It also subscribes for an event
 * that logs the list. Each reading method filters devices by their On state, a connected
 * BleDevice, an optional target sensor and a time window. addDevice and saveDevices write the
 * whole list back as one JSON array, and release drops the list and the listener.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder, so every caller shares the same device list and Bluetooth flag for the life
 * of the process.
 */
abstract class DeviceManager {
    /**
     * Mirrors the bluetooth column of the settings row with key 1. It is set by init and changed
     * only through setBluetoothEnabled, which keeps both in step.
     */
    private static boolean bluetoothEnabled;
    /**
     * Kept so release can unsubscribe exactly the listener that init registered.
     */
    private static NotificationListener notificationListener;
    /**
     * Raw list of SensorInfo, null until loadDevices or parseDevices creates it and again after
     * release. Every reader casts each element back to SensorInfo.
     */
    private static List devices;

    /**
     * Prefers the JSON array saved under "deviceArrayAndroid". When that key is absent it falls
     * back to the database table, and that path ends by calling saveDevices, so the next load
     * finds the key.
     */
    static void loadDevices() {
        if (AppPropertiesStore.has("deviceArrayAndroid")) {
            JSONArray array = AppPropertiesStore.getJsonArray("deviceArrayAndroid");
            parseDevices(array);
            return;
        }
        // Reached only when no saved array exists yet.
        loadDevicesFromDatabase();
    }

    /**
     * Replaces the device list with one SensorInfo per JSON object, reading the same keys that
     * saveDevices writes, so the two stay symmetric.
     */
    static void parseDevices(JSONArray array) {
        // A fresh list is created before any parsing, so a null or empty array leaves an empty
        // list rather than the old contents.
        devices = new ArrayList();
        // A null array counts as zero entries, so no loop runs and no exception is thrown.
        int count = array == null ? 0 : array.length();

        for (int i = 0; i < count; ++i) {
            // An entry that is not a JSON object throws JSONException from getJSONObject and is
            // silently dropped. Later entries still load.
            try {
                JSONObject objItem = array.getJSONObject(i);
                SensorInfo sensorInfo = new SensorInfo();
                String identifier = objItem.optString("identifier");

                // Strips the five-character "BTLE-" prefix, so "BTLE-AB12" is stored as "AB12".
                // This matches the stripping done during the database migration.
                if (identifier.startsWith("BTLE-")) {
                    identifier = identifier.substring(5);
                }

                sensorInfo.setAntId(identifier);
                sensorInfo.setSensorName(objItem.optString("name"));
                sensorInfo.setAddress(objItem.optString("deviceName"));
                // Missing keys give optInt's default of 0, so each state comes from fromCode(0).
                sensorInfo.setHeartRateState(SensorInfo.SensorStatus.fromCode(objItem.optInt("heartRateControl")));
                sensorInfo.setSpeedState(SensorInfo.SensorStatus.fromCode(objItem.optInt("bikeSpeedControl")));
                sensorInfo.setCadenceState(SensorInfo.SensorStatus.fromCode(objItem.optInt("bikeCadenceControl")));
                sensorInfo.setPowerState(SensorInfo.SensorStatus.fromCode(objItem.optInt("bikePowerControl")));
                // The JSON key and the setter differ in name. Both saveDevices and this method use
                // this same pairing, so values round-trip unchanged.
                sensorInfo.setUsingGlobalSetting(objItem.optBoolean("bikeSpeedIndoorsOnly"));
                sensorInfo.setPedalSide(SensorInfo.PedalSide.fromCode(objItem.optInt("bikePowerContribution")));
                // The "bikePowerScale" value lands in the wheel-circumference field. The power
                // methods later multiply raw watts by it.
                sensorInfo.setWheelCircumference(objItem.optDouble("bikePowerScale"));
                devices.add(sensorInfo);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Returns the cadence of the first matching sensor, or null when none qualifies. A null sensor
     * argument means any device; otherwise only that exact instance counts, by identity.
     */
    static CadenceReading getCadenceReading(SensorInfo sensor) {
        // Both stay -1 unless a pass picks a device, in which case the reading's own values
        // replace them.
        int value = -1;
        int revs = -1;
        double now = Timestamp.currentTime();
        SensorInfo firstOne = null;

        // Check if this value is still fresh
        if (AppUtils.hasItems(devices)) {
            // First pass: take the first On, connected device whose sample is under two seconds
            // old and shows a positive rpm. This way a sensor that is actually turning wins over
            // one reporting zero.
            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                SensorInfo info = (SensorInfo)iterator.next();
                if (info.getCadenceState() == SensorInfo.SensorStatus.On) {
                    BleDevice device = info.getSensorData();
                    if (device != null && device.isConnected() && (sensor == null || info == sensor)) {
                        WheelRpmCalculator s = device.getSpeedSample();
                        // A last update time of 0 means no sample yet. For example, with now at
                        // 100.0, an update at 98.5 is fresh (1.5 s) and one at 97.9 is not (2.1
                        // s).
                        if (s != null && s.getLastUpdateTime() > 0.0 && now - s.getLastUpdateTime() < 2.0 && s.getWheelRpm() > 0) {
                            value = s.getWheelRpm();
                            revs = s.getAccumulatedRevs();
                            firstOne = info;
                            break;
                        }
                    }
                }
            }
        }

        // Find the first value
        if (!AppUtils.isValidCadence(value) && AppUtils.hasItems(devices)) {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                SensorInfo info = (SensorInfo)iterator.next();
                if (info.getCadenceState() == SensorInfo.SensorStatus.On) {
                    BleDevice device = info.getSensorData();
                    if (device != null && device.isConnected() && (sensor == null || info == sensor)) {
                        WheelRpmCalculator speedSample = device.getSpeedSample();
                        if (speedSample != null && speedSample.getLastUpdateTime() > 0.0 && now - speedSample.getLastUpdateTime() < 2.0) {
                            value = speedSample.getWheelRpm();
                            revs = speedSample.getAccumulatedRevs();
                            firstOne = info;
                            break;
                        }
                    }
                }
            }
        }

        // Create final series
        CadenceReading series = null;
        // firstOne is the only signal of success. A stale or absent sample on every device gives
        // null, not a reading of -1.
        if (firstOne != null) {
            series = new CadenceReading();
            series.detail = firstOne;
            // The rpm goes into index and the accumulated revolution count into timestamp. Callers
            // must read these fields with that meaning.
            series.index = value;
            series.timestamp = revs;
        }

        return series;
    }

    static void logDevices() {
        // Logs each device's toString on its own line under a "Device" suffix on the common log
        // prefix. Nothing is logged for an empty or missing list.
        String prefix = AppUtils.logPrefix().concat("Device");
        if (!AppUtils.hasItems(devices)) {
            return;
        } else {
            for (Object o: devices) {
                SensorInfo info = (SensorInfo) o;
                ApplicationLog.logFormatted(prefix, "%s", info.toString());
            }
        }
    }

    /**
     * True as soon as one device has cadence On. The loop exits on the first hit, and returns
     * false when the iterator runs out or the list is empty.
     */
    static boolean isAnyCadenceOn() {
        if (!AppUtils.hasItems(devices)) {
            return false;
        }

        Iterator arrayIterator = devices.iterator();
        boolean iteratorResult;
        do {
            if (!arrayIterator.hasNext()) {
                return false;
            }

            SensorInfo device = (SensorInfo)arrayIterator.next();
            iteratorResult = device.getCadenceState() == SensorInfo.SensorStatus.On;
        } while (!iteratorResult);

        return true;
    }

    /**
     * Same first-hit scan as isAnyCadenceOn, testing the power state instead.
     */
    static boolean isAnyPowerOn() {
        if (!AppUtils.hasItems(devices)) {
            return false;
        }

        Iterator arrayIterator = devices.iterator();
        boolean iteratorResult;
        do {
            if (!arrayIterator.hasNext()) {
                return false;
            }

            SensorInfo device = (SensorInfo)arrayIterator.next();
            iteratorResult = device.getPowerState() == SensorInfo.SensorStatus.On;
        } while(!iteratorResult);

        return true;
    }

    /**
     * Same first-hit scan, testing the speed state.
     */
    static boolean isAnySpeedOn() {
        if (!AppUtils.hasItems(devices)) {
            return false;
        }

        Iterator arrayIterator = devices.iterator();
        boolean iteratorResult;
        do {
            if (!arrayIterator.hasNext()) {
                return false;
            }

            SensorInfo device = (SensorInfo)arrayIterator.next();
            iteratorResult = device.getSpeedState() == SensorInfo.SensorStatus.On;
        } while(!iteratorResult);

        return true;
    }

    /**
     * Same first-hit scan, testing the heart rate state.
     */
    static boolean isAnyHeartRateOn() {
        if (!AppUtils.hasItems(devices)) {
            return false;
        }

        Iterator arrayIterator = devices.iterator();
        boolean iteratorResult;
        do {
            if (!arrayIterator.hasNext()) {
                return false;
            }

            SensorInfo device = (SensorInfo)arrayIterator.next();
            iteratorResult = device.getHeartRateState() == SensorInfo.SensorStatus.On;
        } while(!iteratorResult);

        return true;
    }

    /**
     * Serialises the whole device list to one JSON array and overwrites the "deviceArrayAndroid"
     * property. The keys match those parseDevices reads.
     */
    static void saveDevices() {
        JSONArray array = new JSONArray();
        // With a null or empty list the array stays empty, and an empty array is still written
        // below.
        if (AppUtils.hasItems(devices)) {
            for (Iterator arrayIterator = devices.iterator(); arrayIterator.hasNext();) {
                SensorInfo device = (SensorInfo)arrayIterator.next();
                JSONObject jsonObject = new JSONObject();
                try {
                    String idText = device.getAntId();
                    // Null strings become "", so every key is present in the saved object and
                    // parseDevices' optString reads back "" instead of a missing value.
                    if (idText == null) {
                        idText = "";
                    }

                    jsonObject.put("identifier", idText);

                    // The label is written under "name", and parseDevices feeds "name" back into
                    // setSensorName.
                    String nameText = device.getLabel();
                    if (nameText == null) {
                        nameText = "";
                    }

                    jsonObject.put("name", nameText);

                    String deviceName = device.getAddress();
                    if (deviceName == null) {
                        deviceName = "";
                    }

                    jsonObject.put("deviceName", deviceName);
                    // Enums are stored as their integer codes so fromCode can rebuild them on
                    // load.
                    jsonObject.put("heartRateControl", device.getHeartRateState().getCode());
                    jsonObject.put("bikeSpeedControl", device.getSpeedState().getCode());
                    jsonObject.put("bikeCadenceControl", device.getCadenceState().getCode());
                    jsonObject.put("bikePowerControl", device.getPowerState().getCode());
                    jsonObject.put("bikeSpeedIndoorsOnly", device.isUsingGlobalSetting());
                    jsonObject.put("bikePowerContribution", device.getPedalSide().getCode());
                    jsonObject.put("bikePowerScale", device.getWheelCircumference());
                    array.put(jsonObject);
                } catch (JSONException exception) {
                    ApplicationLog.logFormatted("DeviceManager saveDevices", "exception, %s", exception.toString());
                }
            }
        }
        // Runs even when nothing was added, which stores an empty array for an empty list.
        AppPropertiesStore.putJsonArray(array, "deviceArrayAndroid");
    }

    /**
     * Changes the Bluetooth setting in the database, the platform flag and the scanning state
     * together.
     */
    static void setBluetoothEnabled(boolean enabled) {
        // Unchanged input returns early, so no database write and no scan restart or stop happens.
        if (enabled == bluetoothEnabled) {
            return;
        }

        bluetoothEnabled = enabled;

        // Persists first, so the stored value is already updated before scanning is started or
        // stopped below.
        SQLStatement statement = new SQLStatement("UPDATE settings SET bluetooth=? WHERE key=1");
        statement.bindBoolean(bluetoothEnabled);
        statement.step();
        statement.close();

        // The platform flag stores the inverse of the enabled value.
        AppUtils.setBluetoothDisabled(!bluetoothEnabled);

        // Enabling only asks BleManager to restart scanning if it is allowed. Disabling stops
        // everything.
        if (bluetoothEnabled) {
            BleManager.restartScanIfAllowed();
        } else {
            BleManager.stopAll();
        }
    }

    /**
     * Registers a newly seen BLE device once, saves the list and announces the change.
     */
    static void addDevice(BleDevice device) {
        // Duplicates are detected by comparing the device address with stored ids, so a second
        // call for the same address does nothing.
        if (hasDevice(device.getAddress())) {
            return;
        }

        SensorInfo info = new SensorInfo();
        // The address becomes the id that hasDevice and findDevice match against.
        info.setAntId(device.getAddress());

        // Use the device name as sensor name when there is one
        String currentSensorName = device.getName();
        // Without a usable name, both the sensor name and the address field are left at their
        // defaults.
        if (AppUtils.hasText(currentSensorName)) {
            info.setSensorName(currentSensorName);
            info.setAddress(currentSensorName);
        }

        // Sensor states are derived before the device joins the list and before saving, so the
        // saved JSON includes them.
        info.updateSensorStates();
        // Requires the list to exist, so init or loadDevices must have run first.
        devices.add(info);
        // Saves the whole list, not just the new entry.
        saveDevices();

        // Published after saving, so listeners that read the store or the list see the new device.
        EventHub.publish("DeviceAddedNotification");
    }

    /**
     * Startup entry point. It must run before the reading methods, because it creates the device
     * list and sets bluetoothEnabled.
     */
    static void init() {
        ApplicationLog.logDebug("DeviceManager init");

        // Stored bluetooth setting
        SQLStatement statement = new SQLStatement("SELECT bluetooth FROM settings WHERE key=1");
        statement.step();
        bluetoothEnabled = statement.columnBoolean();
        statement.close();

        // From here, the stored setting and the platform flag are reconciled in both directions.
        boolean platformDisabled = AppUtils.isBluetoothDisabled();

        // Stored setting says enabled but the disabled flag is set: store it as disabled
        if (bluetoothEnabled && platformDisabled) {
            // The platform flag wins when it says disabled, and the stored value is rewritten to
            // false.
            bluetoothEnabled = false;

            SQLStatement fixStatement = new SQLStatement("UPDATE settings SET bluetooth=? WHERE key=1");
            fixStatement.bindBoolean(bluetoothEnabled);
            fixStatement.step();
            fixStatement.close();
        }

        // Stored setting says disabled but the disabled flag is not set: set the flag
        if (!bluetoothEnabled && !platformDisabled) {
            // A stored false with the flag clear sets the flag, so after init both sources agree
            // that Bluetooth is off.
            AppUtils.setBluetoothDisabled(true);
        }

        // Devices load only after the Bluetooth setting is settled.
        loadDevices();

        // Log the devices when this notification arrives
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String identifier, Object data) {
                // A switch with a single case, so only this identifier triggers logging. Other
                // notifications delivered to the listener do nothing.
                switch (identifier) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        logDevices();
                }
            }
        });
    }

    /**
     * Undoes init: removes every subscription of the saved listener and drops the device list.
     */
    static void release() {
        if (notificationListener != null) {
            EventHub.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        // After this, methods guarded by AppUtils.hasItems see no devices. addDevice, however,
        // needs loadDevices or init to run again.
        devices = null;
    }

    /**
     * Maps a database subscription state to a sensor status. Gone and On map directly, and every
     * other value becomes Off.
     */
    static SensorInfo.SensorStatus toControlState(WahooDevice.SubscriptionState state) {
        if (state == WahooDevice.SubscriptionState.Gone) {
            return SensorInfo.SensorStatus.Gone;
        } else if (state == WahooDevice.SubscriptionState.On) {
            return SensorInfo.SensorStatus.On;
        } else {
            return SensorInfo.SensorStatus.Off;
        }
    }

    /**
     * Returns the live shared list itself, so callers that modify it change the registry.
     */
    static List getDevices() {
        return devices;
    }

    /**
     * Joins display names with ", ". For example, two sensors named A and B give "A, B", and an
     * empty list gives whatever the builder produces with no parts.
     */
    static String joinDeviceNames(List selectedDevices) {
        SeparatedBuilder separatedBuilder = SeparatedBuilder.createWithSeparator(", ");

        for (Object obj : selectedDevices) {
            SensorInfo element = (SensorInfo) obj;
            separatedBuilder.append(element.getDisplayName());
        }

        return separatedBuilder.build();
    }

    /**
     * Returns the first device whose id equals the given identifier, or null for no match or no
     * devices.
     */
    static SensorInfo findDevice(String identifier) {
        if (!AppUtils.hasItems(devices)) {
            return null;
        }

        Iterator arrayIterator = devices.iterator();
        while (true) {
            if (!arrayIterator.hasNext()) {
                break;
            }

            SensorInfo device = (SensorInfo) arrayIterator.next();
            // equals is called on the stored id. A null identifier therefore simply fails to
            // match.
            if (device.getAntId().equals(identifier)) {
                return device;
            }
        }

        return null;
    }

    static boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    /**
     * Returns a new list, empty whenever sensors are blocked, Bluetooth is off, the Sensors
     * feature tier check fails or there are no devices.
     */
    static List getConnectableDevices() {
        List result = new ArrayList();
        if (!AppUtils.sensorsBlocked && isBluetoothEnabled() && FeatureGate.checkTier(Feature.Sensors) && AppUtils.hasItems(devices)) {
            for (Iterator arrayIterator = devices.iterator(); arrayIterator.hasNext();) {
                SensorInfo device = (SensorInfo)arrayIterator.next();
                // A device is offered when it is active or disconnected, and left out when it
                // supports calibration.
                boolean condition = (device.isActive() || device.isDisconnected()) && !device.supportsCalibration();
                if (condition) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /**
     * Convenience form that accepts any device.
     */
    static CadenceReading getCadenceReading() {
        return getCadenceReading(null);
    }

    /**
     * Picks the first fresh power reading, like getCadenceReading, and returns it in a
     * ConfigHolder with scaled watts, balance and a doubling flag. Returns null when no device
     * qualifies.
     */
    static ConfigHolder getPowerReading(SensorInfo sensor) {
        double now = Timestamp.currentTime();
        int powerLeft = -1;
        int powerBalance = -1;
        SensorInfo usingOne = null;
        // Becomes true only when the chosen watts were doubled for a device reporting Total
        // contribution.
        boolean dt = false;

        // Check if this value is still fresh
        if (AppUtils.hasItems(devices)) {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                SensorInfo device = (SensorInfo)iterator.next();
                // Devices whose power state is not On are skipped before their connection is even
                // checked.
                if (device.getPowerState() != SensorInfo.SensorStatus.On) {
                    continue;
                }

                BleDevice sensorData = device.getSensorData();
                if (sensorData != null && sensorData.isConnected() && (sensor == null || device == sensor)) {
                    CyclingPowerService service = sensorData.getCyclingPowerService();
                    if (service != null) {
                        PowerSample sample = service.getWheelInfo();
                        // Power samples count as fresh for under two seconds, and an update time
                        // of 0 means no sample.
                        if (sample != null && sample.updateTime > 0.0 && now - sample.updateTime < 2.0) {
                            int power = sample.instantPower;
                            if (power > 0) {
                                // A Total contribution device whose service reports usable power
                                // has its reading doubled. For example, 120 W becomes 240 W and dt
                                // is set.
                                if (AppUtils.isValidPower(power) && device.getPedalSide() == SensorInfo.PedalSide.Total && service.isPowerUsable()) {
                                    power *= 2;
                                    dt = true;
                                }

                                powerLeft = power;
                                // The balance is rounded to a whole number, so 49.6 becomes 50.
                                powerBalance = (int) Math.round(sample.powerBalance);
                                usingOne = device;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Find first values
        if (!AppUtils.isValidPower(powerLeft) && AppUtils.hasItems(devices)) {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                SensorInfo device = (SensorInfo)iterator.next();
                if (device.getPowerState() != SensorInfo.SensorStatus.On) {
                    continue;
                }

                BleDevice sensorData = device.getSensorData();
                if (sensorData != null && sensorData.isConnected() && (sensor == null || device == sensor)) {
                    CyclingPowerService service = sensorData.getCyclingPowerService();
                    if (service != null) {
                        PowerSample sample = service.getWheelInfo();
                        if (sample != null && sample.updateTime > 0.0 && now - sample.updateTime < 2.0) {
                            powerLeft = sample.instantPower;
                            if (AppUtils.isValidPower(powerLeft) && device.getPedalSide() == SensorInfo.PedalSide.Total && service.isPowerUsable()) {
                                powerLeft *= 2;
                                dt = true;
                            }

                            powerBalance = (int) Math.round(sample.powerBalance);
                            usingOne = device;
                            break;
                        }
                    }
                }
            }
        }

        // Create final config holder
        ConfigHolder holder = null;
        if (usingOne != null) {
            holder = new ConfigHolder();
            holder.sensor = usingOne;
            // Scales watts by the device's stored factor from "bikePowerScale". For example, 240 W
            // times 1.02 gives 244.8, stored as 245.
            holder.startIndex = (int) Math.round((double) powerLeft * usingOne.getWheelCircumference());
            holder.endIndex = powerBalance;
            holder.reversed = dt;
        }

        return holder;
    }

    /**
     * Speed counterpart of getCadenceReading. It uses the wheel rpm calculator, devices that
     * report speed as available, and a five-second freshness window.
     */
    static ExtendedRecord getSpeedReading(SensorInfo sensor) {
        int value = -1;
        int revs = -1;
        double now = Timestamp.currentTime();
        SensorInfo firstOne = null;

        // Check if this value is still fresh
        if (AppUtils.hasItems(devices)) {
            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                SensorInfo device = (SensorInfo)iterator.next();
                if (device.isSpeedAvailable()) {
                    BleDevice sensorData = device.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && (sensor == null || device == sensor)) {
                        WheelRpmCalculator calculator = sensorData.getWheelRpmCalculator();
                        // Five seconds here, compared with two for cadence and power. For example,
                        // an update 4 s old still counts for speed.
                        if (calculator != null && calculator.getLastUpdateTime() > 0.0 && now - calculator.getLastUpdateTime() < 5.0 && calculator.getWheelRpm() > 0) {
                            value = calculator.getWheelRpm();
                            revs = calculator.getAccumulatedRevs();
                            firstOne = device;
                            break;
                        }
                    }
                }
            }
        }

        // Find first values
        if (!AppUtils.isValidSpeed(value) && AppUtils.hasItems(devices)) {
            for (Iterator supportIterator = devices.iterator(); supportIterator.hasNext();) {
                SensorInfo supportDevice = (SensorInfo)supportIterator.next();
                if (supportDevice.isSpeedAvailable()) {
                    BleDevice sensorData = supportDevice.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && (sensor == null || supportDevice == sensor)) {
                        WheelRpmCalculator calculator = sensorData.getWheelRpmCalculator();
                        if (calculator != null && calculator.getLastUpdateTime() > 0.0 && now - calculator.getLastUpdateTime() < 5.0) {
                            value = calculator.getWheelRpm();
                            revs = calculator.getAccumulatedRevs();
                            firstOne = supportDevice;
                            break;
                        }
                    }
                }
            }
        }

        // Create final extended record
        ExtendedRecord record = null;
        if (firstOne != null) {
            record = new ExtendedRecord();
            record.detail = firstOne;
            record.index = value;
            // The accumulated revolution count is stored in timeMillis and the rpm in index.
            record.timeMillis = revs;
        }

        return record;
    }

    /**
     * Unwraps the heart rate from the any-device reading. It is null when no heart rate device
     * qualifies.
     */
    static Integer getHeartRate() {
        SegmentCursor cursor = getHeartRateReading(null);
        return cursor != null ? (Integer)cursor.index : null;
    }

    /**
     * Combines per-side or total power readings into a GridPoint whose startIndex is total watts
     * and whose endIndex is the left share in percent.
     */
    static GridPoint getPowerBalance() {
        double now = Timestamp.currentTime();
        double powerLeft = -1.0;
        double powerRight = -1.0;
        double resultValue = -1.0;
        // Tracks which single side has been seen. While it is Invalid, a Total device or either
        // side may still be taken.
        SensorInfo.PedalSide powerSide = SensorInfo.PedalSide.Invalid;
        if (AppUtils.hasItems(devices)) {
            for (Iterator supportIterator = devices.iterator(); supportIterator.hasNext();) {
                SensorInfo supportDevice = (SensorInfo)supportIterator.next();
                if (supportDevice.getPowerState() != SensorInfo.SensorStatus.On) {
                    continue;
                }

                BleDevice sensorData = supportDevice.getSensorData();
                if (sensorData == null) {
                    continue;
                }

                CyclingPowerService service = sensorData.getCyclingPowerService();
                if (service == null) {
                    continue;
                }

                PowerSample sample = service.getWheelInfo();
                if (sample == null) {
                    continue;
                }

                if (sample.updateTime > 0.0 && now - sample.updateTime < 2.0) {
                    int power = sample.instantPower;
                    if (AppUtils.isValidPower(power)) {
                        // Until one side is known, take a total reading or remember the first single side
                        if (powerSide != SensorInfo.PedalSide.Left && powerSide != SensorInfo.PedalSide.Right) {
                            // A Total device yields both sides at once from its balance and ends
                            // the scan. A Left or Right device is remembered and the scan
                            // continues to look for its partner.
                            SensorInfo.PedalSide contributionSide = supportDevice.getPedalSide();
                            if (contributionSide == SensorInfo.PedalSide.Total) {
                                if (service.isPowerUsable()) {
                                    power *= 2;
                                }

                                // A balance from 0 to 100 is treated as the left percentage. For
                                // example, 200 W with balance 40 and scale 1.0 gives left 80 and
                                // right 120.
                                double balance = sample.powerBalance;
                                if (balance >= 0.0 && balance <= 100.0) {
                                    double balanceRatio = balance / 100.0;
                                    double basePower = (double) power * supportDevice.getWheelCircumference();
                                    powerRight = basePower * (1.0 - balanceRatio);
                                    powerLeft = basePower * balanceRatio;
                                } else {
                                    // An out-of-range balance gives only a total, which later
                                    // produces a point with no endIndex set.
                                    resultValue = (double) power * supportDevice.getWheelCircumference();
                                }
                                break;
                            } else if (contributionSide == SensorInfo.PedalSide.Left) {
                                powerLeft = (double) power * supportDevice.getWheelCircumference();
                                // Recording the side switches later iterations into the
                                // partner-seeking branches below.
                                powerSide = contributionSide;
                            } else if (contributionSide == SensorInfo.PedalSide.Right) {
                                powerRight = (double) power * supportDevice.getWheelCircumference();
                                powerSide = contributionSide;
                            }
                        } else if (powerSide == SensorInfo.PedalSide.Right) {
                            // Right side known, wait for the left one
                            if (supportDevice.getPedalSide() == SensorInfo.PedalSide.Left) {
                                // Both sides are now known, so the scan stops.
                                powerLeft = (double) power * supportDevice.getWheelCircumference();
                                break;
                            }
                        } else if (supportDevice.getPedalSide() == SensorInfo.PedalSide.Right) {
                            // Left side known, take the right one
                            powerRight = (double) power * supportDevice.getWheelCircumference();
                            // With the left side known, the first right-side device completes the
                            // pair.
                            break;
                        }
                    }
                }
            }
        }

        GridPoint point = null;
        // Both sides valid: the total is their sum and the left share its percentage. For example,
        // left 80 and right 120 give startIndex 200 and endIndex 40.
        if (AppUtils.isValidPowerValue(powerLeft) && AppUtils.isValidPowerValue(powerRight)) {
            point = new GridPoint();
            double totalPower = powerRight + powerLeft;
            point.startIndex = (int) Math.round(totalPower);
            point.endIndex = (int) Math.round((powerLeft * 100.0) / totalPower);
        } else if (AppUtils.isValidPowerValue(powerLeft)) {
            point = new GridPoint();
            // Only one side known: it is doubled to estimate the total, and the balance is assumed
            // to be 50. For example, left 90 gives startIndex 180.
            point.startIndex = (int) Math.round(powerLeft * 2.0);
            point.endIndex = 50;
        } else if (AppUtils.isValidPowerValue(powerRight)) {
            point = new GridPoint();
            point.startIndex = (int) Math.round(powerRight * 2.0);
            point.endIndex = 50;
        } else if (AppUtils.isValidPowerValue(resultValue)) {
            point = new GridPoint();
            // Total only: endIndex keeps the GridPoint default.
            point.startIndex = (int) Math.round(resultValue);
        }

        return point;
    }

    /**
     * Returns scaled watts from the first fresh device with the requested pedal side and power On.
     * Returns null when none qualifies.
     */
    static Integer getPowerForContribution(SensorInfo.PedalSide contribution) {
        double now = Timestamp.currentTime();
        int powerResult = -1;
        SensorInfo foundDevice = null;
        if (AppUtils.hasItems(devices)) {
            for (Iterator deviceIterator = devices.iterator(); deviceIterator.hasNext();) {
                SensorInfo device = (SensorInfo)deviceIterator.next();
                // Filtering on contribution means the doubling below can only apply when Total
                // itself was requested.
                if (device.getPedalSide() != contribution || device.getPowerState() != SensorInfo.SensorStatus.On) {
                    continue;
                }

                BleDevice sensorData = device.getSensorData();
                if (sensorData == null || !sensorData.isConnected()) {
                    continue;
                }

                CyclingPowerService service = sensorData.getCyclingPowerService();
                if (service == null) {
                    continue;
                }

                PowerSample sample = service.getWheelInfo();
                if (sample == null) {
                    continue;
                }

                if (sample.updateTime > 0.0 && now - sample.updateTime < 2.0) {
                    int power = sample.instantPower;
                    if (power > 0) {
                        // Doubling mirrors getPowerReading. For example, a Total device with
                        // usable power reporting 110 W yields 220 W before scaling.
                        if (AppUtils.isValidPower(power) && device.getPedalSide() == SensorInfo.PedalSide.Total && service.isPowerUsable()) {
                            power *= 2;
                        }

                        powerResult = power;
                        foundDevice = device;
                        break;
                    }
                }
            }
        }

        // Find first values
        if (!AppUtils.isValidPower(powerResult) && AppUtils.hasItems(devices)) {
            for (Iterator findIterator = devices.iterator(); findIterator.hasNext();) {
                SensorInfo findDevice = (SensorInfo)findIterator.next();
                if (findDevice.getPedalSide() != contribution || findDevice.getPowerState() != SensorInfo.SensorStatus.On) {
                    continue;
                }

                BleDevice sensorData = findDevice.getSensorData();
                if (sensorData == null || !sensorData.isConnected()) {
                    continue;
                }

                CyclingPowerService service = sensorData.getCyclingPowerService();
                if (service == null) {
                    continue;
                }

                PowerSample sample = service.getWheelInfo();
                if (sample == null) {
                    continue;
                }

                if (sample.updateTime > 0.0 && now - sample.updateTime < 2.0) {
                    powerResult = sample.instantPower;
                    if (AppUtils.isValidPower(powerResult) && findDevice.getPedalSide() == SensorInfo.PedalSide.Total && service.isPowerUsable()) {
                        powerResult *= 2;
                    }

                    foundDevice = findDevice;
                    break;
                }
            }
        }

        Integer finalResult = null;
        if (foundDevice != null) {
            // Only valid power is multiplied by the scale factor. An invalid value such as 0 is
            // returned unscaled.
            if (AppUtils.isValidPower(powerResult)) {
                finalResult = (int) Math.round((double) powerResult * foundDevice.getWheelCircumference());
            } else {
                finalResult = powerResult;
            }
        }

        return finalResult;
    }

    static IndexedTimestamp getSpeedReading() {
        return getSpeedReading(null);
    }

    /**
     * Takes the any-device speed rpm and converts it with AppUtils.computeSpeed, using the wheel
     * circumference of the current bike's profile.
     */
    static Double getDistance() {
        IndexedTimestamp reading = getSpeedReading();
        if (reading == null) {
            return null;
        }
        ActivityStore.BikeProfile summary = ActivityStore.getBikeProfile(RunModel.getCurrentBike());
        // A missing or non-positive circumference gives null. The negated comparison also rejects
        // NaN.
        if (!(summary.getWheelCircumference() > 0.0)) {
            return null;
        }

        // A reading whose rpm fails isValidSpeed returns -1.0 instead of null, so callers can tell
        // a present but invalid reading from no reading.
        return AppUtils.isValidSpeed(reading.index) ? AppUtils.computeSpeed(reading.index, summary.getWheelCircumference()) : -1.0;
    }

    /**
     * True when a cadence-On device is connected and its BleDevice reports a readable service,
     * limited to the given sensor if one is passed.
     */
    static boolean isCadenceActive(SensorInfo sensor) {
        boolean result = false;
        if (AppUtils.hasItems(devices)) {
            Iterator arrayIterator = devices.iterator();

            while(arrayIterator.hasNext()) {
                SensorInfo device = (SensorInfo)arrayIterator.next();
                if (device.getCadenceState() == SensorInfo.SensorStatus.On) {
                    BleDevice sensorData = device.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && sensorData.hasReadableService() && (sensor == null || device == sensor)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Power counterpart: it requires a writable service rather than a readable one.
     */
    static boolean isPowerActive(SensorInfo sensor) {
        boolean result = false;
        if (AppUtils.hasItems(devices)) {
            Iterator arrayIterator = devices.iterator();

            while(arrayIterator.hasNext()) {
                SensorInfo device = (SensorInfo)arrayIterator.next();
                if (device.getPowerState() == SensorInfo.SensorStatus.On) {
                    BleDevice sensorData = device.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && sensorData.hasWritableService() && (sensor == null || device == sensor)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Speed counterpart: it uses speed availability and requires a notifying service.
     */
    static boolean isSpeedActive(SensorInfo sensor) {
        boolean result = false;
        if (AppUtils.hasItems(devices)) {
            Iterator arrayIterator = devices.iterator();

            while(arrayIterator.hasNext()) {
                SensorInfo device = (SensorInfo)arrayIterator.next();
                if (device.isSpeedAvailable()) {
                    BleDevice sensorData = device.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && sensorData.hasNotifyingService() && (sensor == null || device == sensor)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same matching rule as findDevice, returning a boolean. addDevice uses it to avoid
     * duplicates.
     */
    static boolean hasDevice(String identifier) {
        if (!AppUtils.hasItems(devices)) {
            return false;
        }

        Iterator arrayIterator = devices.iterator();
        while (true) {
            if (!arrayIterator.hasNext()) {
                return false;
            }

            SensorInfo device = (SensorInfo)arrayIterator.next();
            // Comparison is exact and case-sensitive on the stored id.
            boolean condition = device.getAntId().equals(identifier);
            if (condition) {
                return true;
            }
        }
    }

    /**
     * Applies the same four gates as getConnectableDevices, then returns true on the first active
     * device.
     */
    static boolean hasConnectedSensor() {
        if (!AppUtils.sensorsBlocked && isBluetoothEnabled() && FeatureGate.checkTier(Feature.Sensors) && AppUtils.hasItems(devices)) {
            Iterator arrayIterator = devices.iterator();
            while (true) {
                if (!arrayIterator.hasNext()) {
                    return false;
                }

                SensorInfo device = (SensorInfo) arrayIterator.next();
                if (device.isActive()) {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * A reading object exists but holds an invalid rate, for example 0, gives false.
     */
    static boolean hasHeartRateReading(SensorInfo sensor) {
        SegmentCursor cursor = getHeartRateReading(sensor);
        if (cursor == null) {
            return false;
        }

        boolean validHeartRate = AppUtils.isValidHeartRate(cursor.index);
        return validHeartRate;
    }

    /**
     * Heart rate counterpart of the other readers. Here the reading's value field holds the update
     * time and its index holds the beats per minute, with a ten-second freshness window.
     */
    static SegmentCursor getHeartRateReading(SensorInfo sensor) {
        int value = 0;
        double now = Timestamp.currentTime();
        SensorInfo usingOne = null;
        if (AppUtils.hasItems(devices)) {
            for (Iterator arrayIterator = devices.iterator(); arrayIterator.hasNext();) {
                SensorInfo device = (SensorInfo) arrayIterator.next();
                if (device.getHeartRateState() == SensorInfo.SensorStatus.On) {
                    BleDevice sensorData = device.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && (sensor == null || device == sensor)) {
                        // The result of getBatteryWrapper supplies both the rate and its time
                        // here.
                        IndexAndValue reading = sensorData.getBatteryWrapper();

                        // Check if this value is still fresh
                        if (reading != null && reading.value > 0.0 && now - reading.value < 10.0 && reading.index > 0) {
                            // The first pass keeps only positive rates. For example, 72 bpm
                            // updated 3 s ago is taken.
                            value = reading.index;
                            usingOne = device;
                            break;
                        }
                    }
                }
            }
        }

        // Find first values
        if (!AppUtils.isValidHeartRate(value) && AppUtils.hasItems(devices)) {
            for (Iterator supportIterator = devices.iterator(); supportIterator.hasNext();) {
                SensorInfo supportDevice = (SensorInfo) supportIterator.next();
                if (supportDevice.getHeartRateState() == SensorInfo.SensorStatus.On) {
                    BleDevice sensorData = supportDevice.getSensorData();
                    if (sensorData != null && sensorData.isConnected() && (sensor == null || supportDevice == sensor)) {
                        IndexAndValue reading = sensorData.getBatteryWrapper();
                        if (reading != null && reading.value > 0.0 && now - reading.value < 10.0) {
                            value = reading.index;
                            usingOne = supportDevice;
                            break;
                        }
                    }
                }
            }
        }

        SegmentCursor cursor = null;
        // parser carries the chosen SensorInfo and index carries the rate. No device means null.
        if (usingOne != null) {
            cursor = new SegmentCursor();
            cursor.parser = usingOne;
            cursor.index = value;
        }

        return cursor;
    }

    /**
     * Migrates devices from the database table into a new list, then saves them as JSON so
     * loadDevices uses the property store from then on.
     */
    static void loadDevicesFromDatabase() {
        devices = new ArrayList();

        // The column getters below take no index and are called in exactly this column order, so
        // adding or reordering columns must change both together.
        SQLStatement statement = new SQLStatement("SELECT connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale FROM device ORDER BY id");
        while (statement.step()) {
            String connectionParams = statement.columnString();
            app.bike.ConnectionParams parser;
            try {
                // A deserialisation failure raises AssertionError, which is caught and logged. The
                // row is then skipped further down.
                parser = app.bike.ConnectionParams.deserialize(connectionParams);
            } catch (AssertionError error) {
                parser = null;
                ApplicationLog.logFormatted("Device loadAndSaveDevicesFromWahooDevices", "error, %s", error.toString());
            }

            String name = statement.columnString();
            // All remaining columns are read before the skip check, which keeps the reads aligned
            // with the SELECT even for rows that are dropped.
            WahooDevice.SubscriptionState hrSub = WahooDevice.SubscriptionState.fromValue(statement.columnInt());
            WahooDevice.SubscriptionState speedSub = WahooDevice.SubscriptionState.fromValue(statement.columnInt());
            WahooDevice.SubscriptionState cadenceSub = WahooDevice.SubscriptionState.fromValue(statement.columnInt());
            WahooDevice.SubscriptionState powerSub = WahooDevice.SubscriptionState.fromValue(statement.columnInt());
            boolean indoorsOnly = statement.columnBoolean();
            SensorInfo.PedalSide pedalSide = SensorInfo.PedalSide.fromCode(statement.columnInt());
            double circumference = statement.columnDouble();
            // Rows without connection params are dropped. The log includes the name when there is
            // one.
            if (parser == null) {
                if (AppUtils.hasText(name)) {
                    ApplicationLog.logFormatted("Device loadAndSaveDevicesFromSensors", "%s, not loaded, no connection params", name);
                    continue;
                } else {
                    ApplicationLog.logPair("Device loadAndSaveDevicesFromSensors", "not loaded, no connection params");
                    continue;
                }
            }

            // Only BTLE transports become sensors, and other network types are ignored without
            // logging.
            boolean condition = parser.getNetworkType() == app.link.Transport.BTLE;
            if (condition) {
                SensorInfo sensorInfo = new SensorInfo();
                String antId = parser.typeName();

                // The same "BTLE-" stripping as parseDevices, so ids match whichever source loaded
                // them.
                if (antId.startsWith("BTLE-")) {
                    antId = antId.substring(5);
                }

                sensorInfo.setAntId(antId);
                sensorInfo.setSensorName(name);
                sensorInfo.setHeartRateState(toControlState(hrSub));
                sensorInfo.setSpeedState(toControlState(speedSub));
                sensorInfo.setUsingGlobalSetting(indoorsOnly);
                sensorInfo.setCadenceState(toControlState(cadenceSub));
                sensorInfo.setPowerState(toControlState(powerSub));
                sensorInfo.setPedalSide(pedalSide);
                sensorInfo.setWheelCircumference(circumference);
                devices.add(sensorInfo);
            }
        }

        // The statement is closed before saving, and saveDevices then writes the migrated list,
        // even an empty one.
        statement.close();
        saveDevices();
    }
}
