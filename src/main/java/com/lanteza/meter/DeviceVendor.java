/*
 * Vendor constants with fixed integer codes; a static SparseArray maps each code back to its
 * constant so fromCode can resolve stored values.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DeviceVendor
{
  Apple(0),
  Google(1);

  private final int code;

  private static final SparseArray lookupByCode = new SparseArray();
  static
  {
    for(DeviceVendor vendor : EnumSet.allOf(DeviceVendor.class))
    {
      // Keeps the first constant when two share a code.
      if (lookupByCode.get(vendor.getCode()) == null)
      {
        lookupByCode.put(vendor.getCode(), vendor);
      }
    }
  }
  
  private DeviceVendor(int code)
  { 
    this.code = code;
  }
  
  static DeviceVendor fromCode(int code)
  { 
    return (DeviceVendor)lookupByCode.get(code);
  }

  int getCode()
  { 
    return this.code;
  }
}
