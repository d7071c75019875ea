/*
 * Tracks one Bluetooth LE peripheral by address: its connection state, signal strength, name and a
 * wrapper for each discovered GATT service. connect marks the device as connecting and hands off
 * through ConnectTask and ConnectRunnable, which open the GATT link with gattCallback as its
 * receiver. A successful connected callback posts an RSSI read and service discovery. Discovery
 * results feed syncServices, which builds service wrappers, and characteristic reads and
 * notifications go to the wrapper whose service UUID matches. Each GATT request goes through
 * operationQueue and is completed either directly, when it cannot be issued, or from the matching
 * callback; a disconnected callback closes the handle and clears per-connection state.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BleDevice
{
	/**
	 * Identity of the device, and the key BleManager uses to schedule and cancel its connect task.
	 */
	final String address;
	/**
	 * Assigned by ConnectRunnable and read from GATT callbacks and queued operations, hence
	 * volatile; null before a connection is opened and after resetState.
	 */
	volatile BluetoothGatt gatt;
	private String name;
	/**
	 * Written by connect, disconnect, the connection callback and resetState; isConnected and
	 * isConnecting read it without locking.
	 */
	private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Null until a successful remote RSSI read and cleared on reset, so getRssi returns null for a
	 * device not yet read since connecting.
	 */
	private Integer rssi;
	/**
	 * Wrappers keyed by the service UUID string as produced by UUID.toString, the same form every
	 * lookup in this class uses.
	 */
	private final InsertionOrderedMap serviceWrappers = new InsertionOrderedMap();
	/**
	 * Every request posted here is matched by a complete call. That call comes either from the
	 * posting runnable when the request cannot be issued, or from the callback that reports the
	 * result.
	 */
	private final SerialTaskQueue operationQueue = new SerialTaskQueue();
	final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{

		@Override
		public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicChanged(bluetoothGatt, characteristic);
			// Notifications are routed by the owning service's UUID; values for services without a
			// wrapper are dropped.
			GattServiceWrapper wrapper = getServiceWrapper(characteristic.getService().getUuid().toString());
			if (null != wrapper)
			{
				wrapper.dispatchCharacteristic(characteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status)
		{
			super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
			// Completed before the status is checked, so a failed read still closes out its queued
			// operation.
			operationQueue.complete(GattOperation.ReadCharacteristic);
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				GattServiceWrapper gattServiceWrapper = getServiceWrapper(bluetoothGattCharacteristic.getService().getUuid().toString());
				if (null != gattServiceWrapper)
				{
					gattServiceWrapper.dispatchCharacteristic(bluetoothGattCharacteristic);
				}
			} else
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onCharacteristicRead", "%s, %s", describeCharacteristic(bluetoothGattCharacteristic), describeGattStatus(status));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status)
		{
			super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
			operationQueue.complete(GattOperation.WriteDescriptor);
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onCharacteristicWrite", "%s, %s", describeCharacteristic(bluetoothGattCharacteristic), describeGattStatus(status));
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newConnectionState)
		{
			super.onConnectionStateChange(bluetoothGatt, status, newConnectionState);
			ApplicationLog.logFormatted("BluetoothGattCallback onConnectionStateChange", "%s, %s, %s", getDeviceDescription(), describeGattStatus(status), describeConnectionState(newConnectionState));
			// Stored before the switch, so isConnected and the notification published below see
			// the new state; the disconnected branch then rewrites it through resetState.
			connectionState = newConnectionState;
			switch (connectionState)
			{
				case BluetoothProfile.STATE_DISCONNECTED:
					// Drops any connect task still scheduled for this address, then closes the
					// handle and clears the name, RSSI, wrappers and pending operations.
					BleManager.cancelTask(address);
					resetState();
					break;
				case BluetoothProfile.STATE_CONNECTED:
					// A connected report also ends the scheduled connect task; only a successful
					// status starts the RSSI read and service discovery.
					BleManager.cancelTask(address);
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						onServicesReady();
					}
					break;
			}
			// Published for every state change, including states the switch ignores, such as
			// connecting.
			EventHub.publish("DeviceConnectionStateChangedNotification");
		}

		@Override
		public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status)
		{
			super.onDescriptorRead(bluetoothGatt, bluetoothGattDescriptor, status);
			operationQueue.complete(GattOperation.ReadDescriptor);
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onDescriptorRead", "%s, %s", describeDescriptor(bluetoothGattDescriptor), describeGattStatus(status));
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status)
		{
			super.onDescriptorWrite(bluetoothGatt, bluetoothGattDescriptor, status);
			operationQueue.complete(GattOperation.WriteDescriptor);
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onDescriptorWrite", "%s, %s", describeDescriptor(bluetoothGattDescriptor), describeGattStatus(status));
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status)
		{
			super.onMtuChanged(bluetoothGatt, mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssiValue, int status)
		{
			super.onReadRemoteRssi(bluetoothGatt, rssiValue, status);
			// Only a successful read updates rssi; a failure keeps the last value.
			operationQueue.complete(GattOperation.ReadRemoteRssi);
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				rssi = rssiValue;
			} else
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onReadRemoteRssi", "%s, %s", getDeviceDescription(), describeGattStatus(status));
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status)
		{
			super.onReliableWriteCompleted(bluetoothGatt, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status)
		{
			super.onServicesDiscovered(bluetoothGatt, status);
			// A failed discovery leaves existing wrappers in place, since syncServices runs only
			// on success.
			operationQueue.complete(GattOperation.DiscoverServices);
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				syncServices();
			} else
			{
				ApplicationLog.logFormatted("BluetoothGattCallback onServicesDiscovered", "%s, %s", getDeviceDescription(), describeGattStatus(status));
			}
		}
	};

	BleDevice(String string)
	{
		address = string;
	}

	/**
	 * Example: DEVICE_TYPE_LE gives "le", and an unlisted value 7 gives "7".
	 */
	static String describeDeviceType(int n)
	{
		switch (n)
		{
			case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
				return "unknown";
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				return "classic";
			case BluetoothDevice.DEVICE_TYPE_LE:
				return "le";
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				return "dual";
		}
		return AppUtils.format("%d", n);
	}

	/**
	 * Maps GATT status codes to readable names for logs. Any code not listed falls back to decimal
	 * plus hex, so 300 gives "300(0x12c)".
	 */
	private static String describeGattStatus(int status)
	{
		String value = "";
		switch (status)
		{
			case 0:
				value = "success";
				break;
			case 2:
				value = "readNotPermitted";
				break;
			case 3:
				value = "writeNotPermitted";
				break;
			case 4:
				value = "invalidPDU";
				break;
			case 5:
				value = "insufficientAuthentication";
				break;
			case 6:
				value = "requestNotSupported";
				break;
			case 7:
				value = "invalidOffset";
				break;
			case 8:
				value = "insufficientAuthorization";
				break;
			case 9:
				value = "prepareQFull";
				break;
			case 10:
				value = "notFound";
				break;
			case 11:
				value = "notLong";
				break;
			case 12:
				value = "insufficientKeySize";
				break;
			case 13:
				value = "invalidAttributeLength";
				break;
			case 14:
				value = "errUnlikely";
				break;
			case 15:
				value = "insufficientEncryption";
				break;
			case 16:
				value = "unsupportedGRPType";
				break;
			case 17:
				value = "insufficientResource";
				break;
			case 128:
				value = "noResources";
				break;
			case 129:
				value = "internalError";
				break;
			case 130:
				value = "wrongState";
				break;
			case 131:
				value = "dbFull";
				break;
			case 132:
				value = "busy";
				break;
			case 133:
				value = "error";
				break;
			case 134:
				value = "cmdStarted";
				break;
			case 135:
				value = "illegalParameter";
				break;
			case 136:
				value = "pending";
				break;
			case 137:
				value = "authorizationFailed";
				break;
			case 138:
				value = "more";
				break;
			case 139:
				value = "invalidConfiguration";
				break;
			case 140:
				value = "serviceStarted";
				break;
			case 141:
				value = "encryptedNoMTIM";
				break;

			case 142:
				value = "notEncrypted";
				break;
			case 143:
				value = "connectionCongested";
				break;
			case 257:
				value = "failure";
				break;
			default:
				value = AppUtils.format("%d(0x%x)", status, status);
				break;
		}
		return value;
	}

	/**
	 * Unlisted states print as their number, the same fallback as describeDeviceType.
	 */
	private static String describeConnectionState(int state)
	{
		switch (state)
		{
			case BluetoothProfile.STATE_DISCONNECTED:
				return "disconnected";
			case BluetoothProfile.STATE_CONNECTING:
				return "connecting";
			case BluetoothProfile.STATE_CONNECTED:
				return "connected";
			case BluetoothProfile.STATE_DISCONNECTING:
				return "disconnecting";
		}
		return AppUtils.format("%d", state);
	}

	// Adds wrappers for newly discovered services and drops those whose service is gone.
	private void syncServices()
	{
		if (gatt != null)
		{
			String uuid;
			// While BleManager is discovering, the filter is null and every service gets a
			// wrapper; otherwise only UUIDs in the supported list are wrapped.
			List uuids = BleManager.isDiscovering() ? null : BleUuids.supportedServiceUuids();
			for (BluetoothGattService gattService : gatt.getServices())
			{
				uuid = gattService.getUuid().toString();
				// Since && binds tighter than ||, a service is skipped when it is filtered out or
				// already has a wrapper, so a repeated discovery never replaces an existing
				// wrapper.
				if (uuids != null && !uuids.contains(uuid) || getServiceWrapper(uuid) != null) continue;
				addService(gattService);
			}

			// Matching is exact string equality against each current service's UUID.toString().
			for (GattServiceWrapper wrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
			{
				uuid = wrapper.getUuid();
				boolean uuidFound = false;
				for (BluetoothGattService service : gatt.getServices())
				{
					String serviceUuid = service.getUuid().toString();
					if (serviceUuid.equals(uuid))
					{
						uuidFound = true;
						break;
					}
				}
				if (!uuidFound)
				{
					removeService(wrapper);
				}
			}
		}
	}

	/**
	 * Chooses the wrapper class by service UUID, falling back to the plain GattServiceWrapper for
	 * any other UUID.
	 */
	private void addService(BluetoothGattService bluetoothGattService)
	{
		String string = bluetoothGattService.getUuid().toString();
		GattServiceWrapper gattServiceWrapper = null;
		if (string.equals(BleUuids.DEVICE_INFO_SERVICE))
		{
			gattServiceWrapper = new DeviceInfoService(bluetoothGattService, this);
		} else if (string.equals(BleUuids.VALUE_SERVICE))
		{
			gattServiceWrapper = new BatteryService(bluetoothGattService, this);
		} else if (string.equals(BleUuids.HEART_RATE_SERVICE))
		{
			gattServiceWrapper = new HeartRateService(bluetoothGattService, this);
		} else if (string.equals(BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE))
		{
			gattServiceWrapper = new CyclingSpeedAndCadenceService(bluetoothGattService, this);
		} else if (string.equals(BleUuids.CYCLING_POWER_SERVICE))
		{
			gattServiceWrapper = new CyclingPowerService(bluetoothGattService, this);
		} else
		{
			gattServiceWrapper = new GattServiceWrapper(bluetoothGattService, this);
		}
		// Registered before initCharacteristics runs, so getServiceWrapper already finds this
		// wrapper while it initializes.
		serviceWrappers.put(string, gattServiceWrapper);
		ApplicationLog.logFormatted("BTDevice addService", "%s", describeGattService(bluetoothGattService));
		gattServiceWrapper.initCharacteristics();
	}

	/**
	 * Called from the disconnected callback; closing here is what releases the GATT handle after
	 * disconnect. Clearing the queue also drops requests still waiting on callbacks from the
	 * closed link.
	 */
	private void resetState()
	{
		if (gatt != null)
		{
			gatt.close();
			gatt = null;
		}
		name = null;
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		rssi = null;
		serviceWrappers.clear();
		operationQueue.clear();
	}

	GattServiceWrapper getServiceWrapper(String string)
	{
		return (GattServiceWrapper) serviceWrappers.get(string);
	}

	/**
	 * Linear search of the live handle's services by UUID string; returns null when there is no
	 * handle, no services or no match.
	 */
	BluetoothGattService findGattService(String string)
	{
		List<BluetoothGattService> list = getGattServices();
		if (AppUtils.hasItems(list))
		{
			for (final BluetoothGattService gattService : list)
			{
				if (!string.equals(gattService.getUuid().toString()))
					continue;
				return gattService;
			}
		}
		return null;
	}

	List getGattServices()
	{
		if (gatt != null)
		{
			return gatt.getServices();
		}
		return null;
	}

	/**
	 * Returns the measurement from the heart-rate service wrapper, or null when that service has
	 * no HeartRateService wrapper.
	 */
	IndexAndValue getBatteryWrapper()
	{
		GattServiceWrapper gattServiceWrapper = getServiceWrapper(BleUuids.HEART_RATE_SERVICE);
		if (gattServiceWrapper instanceof HeartRateService)
		{
			return ((HeartRateService) gattServiceWrapper).getMeasurement();
		}
		return null;
	}

	String getAddress()
	{
		return address;
	}

	/**
	 * Address alone until a non-empty name is known; with address A and name N the result is "A
	 * (N)".
	 */
	String getDisplayName()
	{
		if (AppUtils.hasText(name))
		{
			return AppUtils.format("%s (%s)", address, name);
		}
		return address;
	}

	boolean isConnected()
	{
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * True while connecting and also once connected.
	 */
	boolean isConnecting()
	{
		return (connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING);
	}

	String getDeviceDescription()
	{
		return getDisplayName();
	}

	String describeService(GattServiceWrapper gattServiceWrapper)
	{
		return describeGattService(gattServiceWrapper.getService());
	}

	/**
	 * Builds "device, service, characteristic" with UUIDs in short form; describeDescriptor adds
	 * the descriptor UUID as a fourth part.
	 */
	String describeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic)
	{
		return AppUtils.format("%s, %s", describeGattService(bluetoothGattCharacteristic.getService()), BleUuids.toShortForm(bluetoothGattCharacteristic.getUuid().toString()));
	}

	String describeDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor)
	{
		return AppUtils.format("%s, %s", describeCharacteristic(bluetoothGattDescriptor.getCharacteristic()), BleUuids.toShortForm(bluetoothGattDescriptor.getUuid().toString()));
	}

	String describeGattService(BluetoothGattService bluetoothGattService)
	{
		return AppUtils.format("%s, %s", getDeviceDescription(), BleUuids.toShortForm(bluetoothGattService.getUuid().toString()));
	}

	String getName()
	{
		return name;
	}

	/**
	 * The runnable issues the read when the queue reaches it, and onCharacteristicRead completes
	 * the operation. It completes directly only when there is no handle or the stack refuses the
	 * request.
	 */
	void readCharacteristic(final BluetoothGattCharacteristic characteristic)
	{
		final GattOperation op = GattOperation.ReadCharacteristic;
		operationQueue.post(op, new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt != null)
				{
					if (!gatt.readCharacteristic(characteristic))
					{
						ApplicationLog.logFormatted("BTDevice readCharacteristic", "%s, failed", describeCharacteristic(characteristic));
						operationQueue.complete(op);
					}
				} else
				{
					operationQueue.complete(op);
				}
			}
		});
	}

	/**
	 * Same pattern as readCharacteristic; the value reaches rssi through onReadRemoteRssi.
	 */
	void readRemoteRssi()
	{
		final GattOperation gattOperationReadRemoteRssi = GattOperation.ReadRemoteRssi;
		operationQueue.post(gattOperationReadRemoteRssi, new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt != null)
				{
					if (!gatt.readRemoteRssi())
					{
						ApplicationLog.logFormatted("BTDevice readRemoteRssi", "%s, failed", getDeviceDescription());
						operationQueue.complete(gattOperationReadRemoteRssi);
					}
				} else
				{
					operationQueue.complete(gattOperationReadRemoteRssi);
				}
			}
		});
	}

	/**
	 * Removes by the wrapper's UUID, so whatever wrapper is registered under that UUID is dropped.
	 */
	void removeService(GattServiceWrapper gattServiceWrapper)
	{
		ApplicationLog.logFormatted("BTDevice removeService", "%s", describeService(gattServiceWrapper));
		serviceWrappers.remove(gattServiceWrapper.getUuid());
	}

	Double getRssi()
	{
		return rssi == null ? null : AppUtils.toDouble(rssi);
	}

	/**
	 * True as soon as any wrapper can read; false with no wrappers, as before discovery or after a
	 * disconnect.
	 */
	boolean hasReadableService()
	{
		for (GattServiceWrapper gattServiceWrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
		{
			if (!gattServiceWrapper.canRead()) continue;
			return true;
		}
		return false;
	}

	/**
	 * Same scan as hasReadableService, for write support.
	 */
	boolean hasWritableService()
	{
		for (GattServiceWrapper gattServiceWrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
		{
			if (!gattServiceWrapper.canWrite()) continue;
			return true;
		}
		return false;
	}

	/**
	 * Same scan, for notify support.
	 */
	boolean hasNotifyingService()
	{
		for (GattServiceWrapper gattServiceWrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
		{
			if (!gattServiceWrapper.canNotify()) continue;
			return true;
		}
		return false;
	}

	/**
	 * Same scan, for indicate support.
	 */
	boolean hasIndicatingService()
	{
		for (GattServiceWrapper gattServiceWrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
		{
			if (!gattServiceWrapper.canIndicate()) continue;
			return true;
		}
		return false;
	}

	/**
	 * Ignores null or empty names, so a known name is never cleared here; only resetState clears
	 * it.
	 */
	void setName(String name)
	{
		if (name != null && !name.isEmpty())
		{
			if (this.name != null)
			{
				if (!this.name.equals(name))
				{
					this.name = name;
				}
			} else
			{
				this.name = name;
			}
		}
	}

	/**
	 * Battery status from the wrapper registered under VALUE_SERVICE, or null when that wrapper is
	 * not a BatteryService.
	 */
	BoxedInteger getIntegerValue()
	{
		GattServiceWrapper gattServiceWrapper = getServiceWrapper(BleUuids.VALUE_SERVICE);
		if (gattServiceWrapper instanceof BatteryService)
		{
			return ((BatteryService) gattServiceWrapper).getBatteryStatus();
		}
		return null;
	}

	/**
	 * Setting CONNECTING before posting makes any further call a no-op until the state changes.
	 * The actual connectGatt runs later in ConnectRunnable, once BleManager runs the scheduled
	 * task.
	 */
	void connect(BluetoothDevice bluetoothDevice)
	{
		if (connectionState == BluetoothProfile.STATE_CONNECTING || connectionState == BluetoothProfile.STATE_CONNECTED)
		{
			return;
		}
		connectionState = BluetoothProfile.STATE_CONNECTING;
		ApplicationLog.logFormatted("BTDevice connect", "runFromActivity, %s, %s", getDisplayName(), describeDeviceType(bluetoothDevice.getType()));
		MeterActivity.postActivityAction(new ConnectTask(this, bluetoothDevice));
	}

	/**
	 * Prefers the speed-and-cadence wheel measurement and falls back to the power service's crank
	 * info. A calculator that exists but is not enabled is skipped like a missing one.
	 */
	WheelRpmCalculator getSpeedSample()
	{
		GattServiceWrapper wrapper = getServiceWrapper(BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE);
		if (wrapper instanceof CyclingSpeedAndCadenceService)
		{
			WheelRpmCalculator sample = ((CyclingSpeedAndCadenceService) wrapper).getWheelMeasurement();
			if (sample != null && sample.enabled)
			{
				return sample;
			}
		}
		wrapper = getServiceWrapper(BleUuids.CYCLING_POWER_SERVICE);
		if (wrapper instanceof CyclingPowerService)
		{
			WheelRpmCalculator sample = ((CyclingPowerService) wrapper).getCrankInfo();
			if (sample != null && sample.enabled)
			{
				return sample;
			}
		}
		return null;
	}

	/**
	 * Null when the power service is absent or is wrapped by a different class.
	 */
	CyclingPowerService getCyclingPowerService()
	{
		GattServiceWrapper wrapper = getServiceWrapper(BleUuids.CYCLING_POWER_SERVICE);
		if (wrapper instanceof CyclingPowerService)
		{
			return (CyclingPowerService) wrapper;
		}
		return null;
	}

	/**
	 * Same order as getSpeedSample. Only enabled calculators are returned.
	 */
	WheelRpmCalculator getWheelRpmCalculator()
	{
		GattServiceWrapper wrapper = getServiceWrapper(BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE);
		if (wrapper instanceof CyclingSpeedAndCadenceService)
		{
			WheelRpmCalculator calculator = ((CyclingSpeedAndCadenceService) wrapper).getCrankMeasurement();
			if (calculator != null && calculator.enabled)
			{
				return calculator;
			}
		}
		wrapper = getServiceWrapper(BleUuids.CYCLING_POWER_SERVICE);
		if (wrapper instanceof CyclingPowerService)
		{
			WheelRpmCalculator calculator = ((CyclingPowerService) wrapper).getBatteryInfo();
			if (calculator != null && calculator.enabled)
			{
				return calculator;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		SeparatedBuilder separatedBuilder = SeparatedBuilder.createWithSeparator(", ");
		separatedBuilder.append(getDisplayName());
		return separatedBuilder.build();
	}

	/**
	 * Null unless the device-info service is wrapped by DeviceInfoService.
	 */
	LabelledStrings getDeviceInfo()
	{
		GattServiceWrapper wrapper = getServiceWrapper(BleUuids.DEVICE_INFO_SERVICE);
		if (wrapper instanceof DeviceInfoService)
		{
			return ((DeviceInfoService) wrapper).getInfoData();
		}
		return null;
	}

	/**
	 * Posted in this order, so the RSSI read is queued ahead of service discovery.
	 */
	void onServicesReady()
	{
		readRemoteRssi();
		discoverServices();
	}

	/**
	 * Marks the state disconnected at once; gatt stays set until the disconnected callback runs
	 * resetState and closes it.
	 */
	void disconnect()
	{
		ApplicationLog.logFormatted("BTDevice disconnect", "%s", getDisplayName());
		if (gatt != null)
		{
			gatt.disconnect();
		}
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	void discoverServices()
	{
		final GattOperation op = GattOperation.DiscoverServices;
		operationQueue.post(op, new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt != null)
				{
					if (!gatt.discoverServices())
					{
						ApplicationLog.logFormatted("BTDevice discoverServices", "%s, failed", getDeviceDescription());
						operationQueue.complete(op);
					}
				} else
				{
					operationQueue.complete(op);
				}
			}
		});
	}

	/**
	 * Always writes the identifier; name, rssi and services appear only when present. A
	 * JSONException is logged, leaving any keys already written in place.
	 */
	void dump(JSONObject json)
	{
		try
		{
			json.put("identifier", address);
			if (AppUtils.hasText(name))
			{
				json.put("name", name);
			}
			if (rssi != null)
			{
				json.put("rssi", rssi);
			}
			if (AppUtils.hasItems(serviceWrappers.keys()))
			{
				JSONArray servicesArray = new JSONArray();
				for (GattServiceWrapper gattServiceWrapper : (List<GattServiceWrapper>) serviceWrappers.keys())
				{
					JSONObject serviceJson = new JSONObject();
					gattServiceWrapper.dumpToJson(serviceJson);
					servicesArray.put(serviceJson);
				}
				json.put("services", servicesArray);
			}
		} catch (JSONException exception)
		{
			ApplicationLog.logFormatted("BTDevice dump", "exception, %s", exception.toString());
		}
	}

	/**
	 * Two steps: enable local delivery with setCharacteristicNotification, then write
	 * ENABLE_NOTIFICATION_VALUE to the client configuration descriptor. onDescriptorWrite
	 * completes the operation when the write is accepted; each other path completes it directly.
	 */
	void enableNotification(final BluetoothGattCharacteristic characteristic)
	{
		final GattOperation op = GattOperation.WriteDescriptor;
		operationQueue.post(op, new Runnable()
		{
			@Override
			public void run()
			{
				if (gatt != null)
				{
					if (gatt.setCharacteristicNotification(characteristic, true))
					{
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor != null)
						{
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							if (!gatt.writeDescriptor(descriptor))
							{
								ApplicationLog.logFormatted("BTDevice enableNotification", "%s, setValue failed", describeDescriptor(descriptor));
								operationQueue.complete(op);
							}
						} else
						{
							ApplicationLog.logFormatted("BTDevice enableNotification", "%s, no descriptor", describeCharacteristic(characteristic));
							operationQueue.complete(op);
						}
					} else
					{
						ApplicationLog.logFormatted("BTDevice enableNotification", "%s, setCharacteristicNotification failed", describeCharacteristic(characteristic));
						operationQueue.complete(op);
					}
				} else
				{
					operationQueue.complete(op);
				}
			}
		});
	}

	/**
	 * Tags passed to post and complete, pairing each queued request with the callback that
	 * finishes it.
	 */
	private enum GattOperation
	{
		None,
		ReadRemoteRssi,
		DiscoverServices,
		ReadCharacteristic,
		ReadDescriptor,
		WriteDescriptor
	}
}
