/*
 * Wraps a Bluetooth GATT service so that its heart-rate measurement characteristic gets a
 * HeartRateCharacteristic handler and other characteristics get the base handler. It also reads
 * the latest measurement from that handler.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class HeartRateService extends GattServiceWrapper
{

	HeartRateService(BluetoothGattService service, BleDevice device)
	{
		super(service, device);
	}

	@Override
	BtCharacteristic createHandler(BluetoothGattCharacteristic characteristic)
	{
		BtCharacteristic handler;

		if (characteristic.getUuid().toString().equals(BleUuids.HEART_RATE_MEASUREMENT))
		{
			handler = new HeartRateCharacteristic(characteristic, this);
		}
		else
		{
			handler = super.createHandler(characteristic);
		}

		return handler;
	}

	@Override
	boolean canIndicate() { return true; }

	IndexAndValue getMeasurement()
	{
		BtCharacteristic handler = getHandler(BleUuids.HEART_RATE_MEASUREMENT);
		// Returns null when no handler is registered for the measurement UUID or the handler is of
		// another type.
		return handler instanceof HeartRateCharacteristic ? ((HeartRateCharacteristic) handler).getMeasurement() : null;
	}

}
