/*
 * Wraps a Bluetooth GATT device information service. createHandler gives the three known text
 * characteristics a StringCharacteristicReader and leaves other characteristics to the base class.
 * dispatchCharacteristic then copies each string value into the matching slot of a
 * LabelledStrings, which getInfoData exposes, and logs it.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Gathers the manufacturer name (first), hardware revision (second) and firmware revision (third)
 * into infoData as each read arrives.
 */
final class DeviceInfoService extends GattServiceWrapper {
  /**
   * Built once in the constructor and returned by reference, so a holder of it sees later updates;
   * a slot changes only when its own read arrives.
   */
  private final LabelledStrings infoData;

  DeviceInfoService(final BluetoothGattService service, final BleDevice device) {
    super(service, device);
    infoData = new LabelledStrings();
  }
  @Override void dispatchCharacteristic(final BluetoothGattCharacteristic characteristic) {
    // The base class processes the characteristic before this method reads the handler's value.
    super.dispatchCharacteristic(characteristic);

    final var characteristicUuid = characteristic.getUuid().toString();
    final var handler = getHandler(characteristicUuid);

    String logInfo = null;

    // Only string readers are handled, and the cast below depends on this check; characteristics
    // with any other handler are ignored here.
    if (handler instanceof StringCharacteristicReader) {
      final var stringHandler = (StringCharacteristicReader)handler;

      if (characteristicUuid.equals(BleUuids.MANUFACTURER_NAME)) {
        infoData.first = stringHandler.getValue();
        logInfo = AppUtils.format("manufacturerName=\"%s\"", stringHandler.getValue());
      } else if (characteristicUuid.equals(BleUuids.HARDWARE_REVISION)) {
        infoData.second = stringHandler.getValue();
        logInfo = AppUtils.format("hardwareRevision=\"%s\"", stringHandler.getValue());
      } else if (characteristicUuid.equals(BleUuids.FIRMWARE_REVISION)) {
        infoData.third = stringHandler.getValue();
        logInfo = AppUtils.format("firmwareRevision=\"%s\"", stringHandler.getValue());
      }

      // logInfo stays null for a string reader whose UUID matches none of the three, so nothing is
      // logged in that case.
      if (logInfo != null)
        ApplicationLog.logFormatted("BTServiceDeviceInformation didUpdateValueForCharacteristic",
          "%s, %s", getDevice().describeCharacteristic(characteristic), logInfo);
    }
  }
  @Override BtCharacteristic createHandler(final BluetoothGattCharacteristic characteristic) {
    final var characteristicUuid = characteristic.getUuid().toString();
    // UUIDs are compared as strings, so the BleUuids constants must use the lowercase, hyphenated
    // form that UUID.toString() produces.
    if (characteristicUuid.equals(BleUuids.MANUFACTURER_NAME)
                    || characteristicUuid.equals(BleUuids.HARDWARE_REVISION)
                    || characteristicUuid.equals(BleUuids.FIRMWARE_REVISION)) {
      return new StringCharacteristicReader(characteristic, this);
    } else {
      return super.createHandler(characteristic);
    }
  }
  LabelledStrings getInfoData() {
    return infoData;
  }
}
