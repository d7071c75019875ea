package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Wraps a native FIT device info message. The pointer is freed by onDestroyCppObj.
 */
public class CruxFitDeviceInfoMesg extends CruxObject implements ICruxFitDeviceInfoMesg {
    private static final String TAG = CruxFitDeviceInfoMesg.class.getSimpleName();

    public CruxFitDeviceInfoMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return {@link AntplusDeviceTypeCode}
     */
    @Override
    public int getAntPlusDeviceTypeCode() {
        // The same native read as getAntplusDeviceType, but returned raw with no invalid check.
        return get_ant_plus_device_type(mCppObj);
    }

    /**
     * @return {@link AntplusDeviceTypeCode}
     */
    @Override
    public Short getAntplusDeviceType() {
        // For uint8 fields, FIT treats 0xFF as invalid.
        return CruxFitValid.uint8(get_ant_plus_device_type(mCppObj));
    }

    /**
     * @return Used to describe the ANT+ device, similar to a filepath
     */
    @Override
    public String getDescriptor() {
        return get_descriptor(mCppObj);
    }

    /**
     * @return Index of this device
     */
    @Override
    public Short getDeviceIndex() {
        // Native returns an int, but the field is validated as a uint8.
        return CruxFitValid.uint8(get_device_index(mCppObj));
    }

    /**
     * @return Manufacturer id
     */
    @Override
    public Integer getManufacturer() {
        // Validated counterpart of getManufacturerCode. Both read the same native field.
        return CruxFitValid.uint16(get_manufacturer(mCppObj));
    }

    /**
     * @return {@link ManufacturerCode}
     */
    @Override
    public int getManufacturerCode() {
        // Raw value, so an invalid marker comes back unchanged.
        return get_manufacturer(mCppObj);
    }

    /**
     * Seconds since UTC 00:00 Dec 31 1989. If &gt;= 0x10000000, this represents time since power on.
     *
     * @return Time in the {@link com.ralrevio.common.datatypes.Timestamp} date/time units
     */
    @Override
    public Long getTimeMs() {
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private static native short get_ant_plus_device_type(long obj);

    private static native String get_descriptor(long obj);

    private static native int get_device_index(long obj);

    private static native int get_manufacturer(long obj);

    private static native long get_time_stamp(long obj);
}
