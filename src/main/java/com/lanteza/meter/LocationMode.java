/*
 * Enumerates three location modes with stable integer codes and maps a code back to its constant
 * through a SparseArray built when the enum class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LocationMode
{
  AppSetting(0),
  Automatic(1),
  Manual(2);

  private static final SparseArray<LocationMode> codeLookup = new SparseArray<>();

  static
  {
    for (final var value : EnumSet.allOf(LocationMode.class))
    {
      // If codes ever repeat, the first constant with a given code wins.
      if (codeLookup.get(value.getCode()) == null)
        codeLookup.put(value.getCode(), value);
    }
  }

  /**
   * Returns null for a code that has no constant.
   */
  static LocationMode fromCode(final int code) { return codeLookup.get(code); }

  final int getCode()
  {
    return code;
  }

  private final int code;

  LocationMode(final int code)
  {
    this.code = code;
  }
}
