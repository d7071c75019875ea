/*
 * Wraps a cycling power GATT service. createHandler picks a handler class for each characteristic
 * UUID. dispatchCharacteristic turns the features bitmask into a CyclingPowerFeatures object once
 * the features handler holds an integer value. The capability checks read those decoded flags, or
 * fall back to the calculators held by the measurement handler. The features field stays null
 * until a non-null features value has been dispatched, so until then canRead and canNotify rely on
 * the calculators alone and isPowerUsable returns false.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class CyclingPowerService extends GattServiceWrapper {
    private CyclingPowerFeatures features;

    CyclingPowerService(BluetoothGattService service, BleDevice device) {
        super(service, device);
    }

    @Override
    void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {
        super.dispatchCharacteristic(characteristic);
        String uuid = characteristic.getUuid().toString();
        if (uuid.equals(BleUuids.FEATURES)) {
            BtCharacteristic value = this.getHandler(uuid);
            if (value instanceof BtIntegerCharacteristic) {
                BtIntegerCharacteristic wrapper = (BtIntegerCharacteristic)value;
                // A null value leaves any previously decoded features in place, because the field
                // is only reassigned inside the null check.
                Integer flags = wrapper.getValue();
                if (flags != null) {
                    // A fresh object replaces the old one on each dispatch, so a flag the device
                    // has since cleared doesn't linger from an earlier value.
                    this.features = new CyclingPowerFeatures();
                    // Bits 0 to 19 each map to one boolean, bit n tested with mask 2^n; for
                    // example flags 12 (binary 1100) sets only wheelRevolutionData and
                    // crankRevolutionData.
                    this.features.pedalPowerBalance = (flags & 1) != 0;
                    this.features.accumulatedTorque = (flags & 2) != 0;
                    this.features.wheelRevolutionData = (flags & 4) != 0;
                    this.features.crankRevolutionData = (flags & 8) != 0;
                    this.features.extremeMagnitudes = (flags & 16) != 0;
                    this.features.extremeAngles = (flags & 32) != 0;
                    this.features.deadSpotAngles = (flags & 64) != 0;
                    this.features.accumulatedEnergy = (flags & 128) != 0;
                    this.features.compensationIndicator = (flags & 256) != 0;
                    this.features.offsetCompensation = (flags & 512) != 0;
                    this.features.contentMasking = (flags & 1024) != 0;
                    this.features.multipleSensorLocations = (flags & 2048) != 0;
                    this.features.crankLengthAdjustment = (flags & 4096) != 0;
                    this.features.chainLengthAdjustment = (flags & 8192) != 0;
                    this.features.chainWeightAdjustment = (flags & 16384) != 0;
                    this.features.spanLengthAdjustment = (flags & 32768) != 0;
                    this.features.torqueMeasurementContext = (flags & 65536) != 0;
                    this.features.reservedFlag = (flags & 131072) != 0;
                    this.features.factoryCalibrationDate = (flags & 262144) != 0;
                    this.features.enhancedOffsetCompensation = (flags & 524288) != 0;
                    // Shift binds tighter than &, so this takes bits 20 and 21 as a two-bit code
                    // from 0 to 3; flags 0x10000C gives code 1 along with the wheel and crank
                    // bits.
                    int distributedCode = flags >> 20 & 3;
                    this.features.distributedSystemSupport = FieldStatus.fromCode(distributedCode);
                    ApplicationLog.logFormatted("BTServiceCyclingPower didUpdateValueForCharacteristic", "%s, %s", this.getDevice().describeCharacteristic(characteristic), this.features.toString());
                }
            }
        }
    }

    @Override
    BtCharacteristic createHandler(BluetoothGattCharacteristic characteristic) {
        BtCharacteristic value = null;
        String uuid = characteristic.getUuid().toString();
        if (uuid.equals(BleUuids.FEATURES)) {
            // The features characteristic gets a generic integer handler, the measurement
            // characteristic gets the cycling power parser, and any other UUID gets whatever the
            // base class chooses.
            value = new BtIntegerCharacteristic(characteristic, this);
        } else if (uuid.equals(BleUuids.MEASUREMENT)) {
            value = new CyclingPowerCharacteristic(characteristic, this);
        } else {
            value = super.createHandler(characteristic);
        }
        return value;
    }

    @Override
    boolean canRead() {
        boolean can = false;
        // Advertised crank revolution data allows reading outright; otherwise the result depends
        // on whether the calculator returned by getCrankInfo exists and is enabled, so it can
        // change while features stay the same.
        if (this.features != null && this.features.crankRevolutionData) {
            can = true;
        } else {
            WheelRpmCalculator value = this.getCrankInfo();
            if (value != null && value.enabled) {
                can = true;
            }
        }
        return can;
    }

    @Override
    boolean canWrite() {
        // Writing is always allowed, whatever the features say.
        boolean can = true;
        return can;
    }

    /**
     * True if wheel revolution data is advertised, or once the getBatteryInfo calculator is
     * enabled.
     */
    @Override
    boolean canNotify() {
        boolean can = false;
        if (this.features != null && this.features.wheelRevolutionData) {
            can = true;
        } else {
            WheelRpmCalculator value = this.getBatteryInfo();
            if (value != null && value.enabled) {
                can = true;
            }
        }
        return can;
    }

    boolean isPowerUsable() {
        // Needs decoded features whose two-bit distributed code maps to CanBeUsed; any other code,
        // or no decoded features yet, gives false.
        boolean usable = this.features != null && this.features.distributedSystemSupport == FieldStatus.CanBeUsed;
        return usable;
    }

    WheelRpmCalculator getCrankInfo() {
        // Each getter looks up the measurement handler on every call and returns null if it is
        // missing or isn't a CyclingPowerCharacteristic, so callers must handle null.
        BtCharacteristic value = this.getHandler(BleUuids.MEASUREMENT);
        return value instanceof CyclingPowerCharacteristic ? ((CyclingPowerCharacteristic)value).getCadence() : null;
    }

    PowerSample getWheelInfo() {
        BtCharacteristic value = this.getHandler(BleUuids.MEASUREMENT);
        return value instanceof CyclingPowerCharacteristic ? ((CyclingPowerCharacteristic)value).getPower() : null;
    }

    WheelRpmCalculator getBatteryInfo() {
        BtCharacteristic value = this.getHandler(BleUuids.MEASUREMENT);
        return value instanceof CyclingPowerCharacteristic ? ((CyclingPowerCharacteristic)value).getSpeed() : null;
    }
}
