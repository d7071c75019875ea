/*
 * Lists device kinds with integer codes and fills a code-to-kind SparseArray once, when the class
 * loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DeviceKind {
  None(0x00), Phone(0x01), Watch(0x02);
  private final int code;
  DeviceKind(final int initCode) { code = initCode; }
  int getCode() { return code; }

  private static final SparseArray byCode = new SparseArray();

  static {
    for (final var n : EnumSet.allOf(DeviceKind.class)) {
      // A code that is already present is not overwritten, so the first constant declared with
      // that code is kept.
      if (byCode.get(n.getCode()) == null)
        byCode.put(n.getCode(), n);
    }
  }
}
