/*
 * Runs the scheduled connect: it logs the device, then opens a GATT link over LE with autoConnect
 * off, routes callbacks to the device's gattCallback and stores the returned handle in its gatt
 * field.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothDevice;

class ConnectRunnable implements Runnable
{
	final ConnectTask connectTask;
	final MeterActivity activity;

	ConnectRunnable(ConnectTask connectTask2, MeterActivity meterActivity)
	{
		connectTask = connectTask2;
		activity = meterActivity;
	}

	@Override
	public void run()
	{
		ApplicationLog.logFormatted("BTDevice connect", "%s, %s", connectTask.bleDevice.getDisplayName(), BleDevice.describeDeviceType(connectTask.device.getType()));
		connectTask.bleDevice.gatt = connectTask.device.connectGatt(activity, false, connectTask.bleDevice.gattCallback, BluetoothDevice.TRANSPORT_LE);
	}

}
