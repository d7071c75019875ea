package com.lanteza.meter;

/**
 * The layout class of the device the app runs on. Stat colors are picked per layout class (see
 * StatField.colorFor); AppUtils.isPhone() and isTablet() tell which one applies.
 */
enum DeviceType {
    Phone,
    Tablet
}
