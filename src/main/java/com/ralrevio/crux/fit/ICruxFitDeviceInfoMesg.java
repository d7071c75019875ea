package com.ralrevio.crux.fit;

/**
 * What a FIT DeviceInfo message gives; CruxFitDeviceInfoMesg reads it from the native message.
 */
public interface ICruxFitDeviceInfoMesg {

    int getAntPlusDeviceTypeCode();

    Short getAntplusDeviceType();

    String getDescriptor();

    Short getDeviceIndex();

    Integer getManufacturer();

    int getManufacturerCode();

    Long getTimeMs();
}
