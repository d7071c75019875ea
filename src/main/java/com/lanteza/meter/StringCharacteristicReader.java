/*
 * Caches a Bluetooth GATT characteristic's string value. Each logValue, after the base logging,
 * looks up the characteristic from its service by UUID and stores its string read from offset 0;
 * getValue returns null until that happens.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class StringCharacteristicReader extends BtCharacteristic
{
	private String value;

	StringCharacteristicReader(final BluetoothGattCharacteristic characteristic, final GattServiceWrapper service)
	{
		super(characteristic, service);
	}

	@Override
	void logValue(final BluetoothGattCharacteristic characteristic)
	{
		super.logValue(characteristic);
		final BluetoothGattCharacteristic characteristic_1 = getService().findCharacteristic(getUuid());
		this.value = characteristic_1.getStringValue(0);
	}

	@Override
	void discoverDescriptors()
	{
		super.discoverDescriptors();
		// Registration follows the base descriptor discovery.
		registerCharacteristic();
	}

	String getValue()
	{
		return this.value;
	}
}
