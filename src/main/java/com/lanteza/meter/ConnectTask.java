package com.lanteza.meter;

import android.bluetooth.BluetoothDevice;

/**
 * Hands the connect to BleManager, keyed by device address, so the connection callback can
 * cancel it. "busy" in the log means other tasks were already scheduled.
 */
class ConnectTask extends MeterActivity.ActivityAction
{
	final BleDevice bleDevice;
	final BluetoothDevice device;

	ConnectTask(BleDevice bleDevice2, BluetoothDevice bluetoothDevice)
	{
		bleDevice = bleDevice2;
		device = bluetoothDevice;
	}

	@Override
	void runOn(MeterActivity meterActivity)
	{
		String s = AppUtils.format("BTManager.runQueueAdd(), %s, %s", bleDevice.getDisplayName(), BleDevice.describeDeviceType(device.getType()));
		if (BleManager.hasTasks())
		{
			s = s.concat(", busy");
		}
		ApplicationLog.logFormatted("BTDevice connect", "%s", s);
		BleManager.scheduleTask(bleDevice.address, new ConnectRunnable(this,meterActivity));
	}
}
