/*
 * Wraps the cycling speed and cadence GATT service. createHandler attaches an integer handler to
 * the feature characteristic and a measurement handler to the measurement characteristic.
 * dispatchCharacteristic decodes each feature value into measurementFlags after the base class has
 * processed it. canRead and canNotify each return true on one feature bit, and otherwise fall back
 * to whether a sample on the measurement handler is enabled.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class CyclingSpeedAndCadenceService extends GattServiceWrapper
{
  /**
   * Stays null until a feature value is decoded; each new feature value replaces it with a fresh
   * object rather than updating its fields.
   */
  private CscFeatures measurementFlags; // sensor configuration

  CyclingSpeedAndCadenceService(final BluetoothGattService service, final BleDevice device)
  {
    super(service, device);
  }

  @Override
  void dispatchCharacteristic(final BluetoothGattCharacteristic characteristic)
  {
    // The base class runs first, so the feature handler already holds the new value when it is
    // read below.
    super.dispatchCharacteristic(characteristic);

    final var uuid = characteristic.getUuid().toString();
    if (uuid.equals(BleUuids.cscFeatureUuid))
    {
      final var genericCharacteristic = getHandler(uuid);
      if (genericCharacteristic instanceof final BtIntegerCharacteristic characteristic2)
      {
        final var value = characteristic2.getValue();
        // A handler with no value yet leaves any earlier flags in place.
        if (value != null)
        {
          measurementFlags = new CscFeatures();
          // Bit 0 is wheel data, bit 1 crank data and bit 2 multiple sensor locations; for
          // example, a value of 3 sets the first two flags and clears the third.
          measurementFlags.hasWheelData = ((value & 1) != 0);
          measurementFlags.hasCrankData = ((value & 2) != 0);
          measurementFlags.hasMultipleSensorLocations = ((value & 4) != 0);
          ApplicationLog.logFormatted("BTServiceCyclingSpeedAndCadence didUpdateValueForCharacteristic", "%s, %s", getDevice().describeCharacteristic(characteristic), measurementFlags.toString());
        }
      }
    }
  }

  @Override
  BtCharacteristic createHandler(final BluetoothGattCharacteristic characteristic)
  {
    final var uuid = characteristic.getUuid().toString();
    if (uuid.equals(BleUuids.cscFeatureUuid))
      return new BtIntegerCharacteristic(characteristic, this);
    else if (uuid.equals(BleUuids.cscMeasurementUuid))
      return new CyclingSpeedCadenceCharacteristic(characteristic, this);
    else
      return super.createHandler(characteristic);
  }

  @Override
  boolean canRead()
  {
    // A crank feature bit answers true outright; otherwise the answer comes from the sample
    // returned by getWheelMeasurement.
    if (measurementFlags != null && measurementFlags.hasCrankData)
      return true;
    final var wheelSample = getWheelMeasurement();
    return (wheelSample != null) && wheelSample.enabled;
  }

  @Override
  boolean canNotify()
  {
    // Without the wheel feature bit, this falls back to whether the crank sample is enabled.
    if (measurementFlags != null && measurementFlags.hasWheelData)
      return true;
    final var crankSample = getCrankMeasurement();
    return (crankSample != null) && crankSample.enabled;
  }

  WheelRpmCalculator getWheelMeasurement()
  {
    // Returns null when the handler for the measurement uuid is absent or of another type, so
    // callers must check for null.
    final var characteristic = getHandler(BleUuids.cscMeasurementUuid);
    if (characteristic instanceof CyclingSpeedCadenceCharacteristic)
      return ((CyclingSpeedCadenceCharacteristic)characteristic).getSpeedSample();
    return null;
  }

  WheelRpmCalculator getCrankMeasurement()
  {
    final var characteristic = getHandler(BleUuids.cscMeasurementUuid);
    // This returns the measurement handler's getWheelCalculator sample, while getWheelMeasurement
    // returns its getSpeedSample.
    if (characteristic instanceof CyclingSpeedCadenceCharacteristic)
      return ((CyclingSpeedCadenceCharacteristic)characteristic).getWheelCalculator();
    return null;
  }
}
