/*
 * Relative positions, each tied to an integer code, with a static table from code to constant that
 * is filled once when the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RelativePosition {
  Current(0),
  Previous(1),
  Trailing(2),
  Invalid(3);

  private final int value;
  private static final SparseArray valueMap = new SparseArray();

  static {
    for (RelativePosition type : EnumSet.allOf(RelativePosition.class)) {
      // If two constants shared a code, only the first in declaration order would be stored.
      if (valueMap.get(type.getValue()) == null) {
        valueMap.put(type.getValue(), type);
      }
    }
  }

  RelativePosition(int value) {
    this.value = value;
  }

  private int getValue() {
    return value;
  }
}
