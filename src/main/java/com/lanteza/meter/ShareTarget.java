/*
 * Lists share destinations with integer codes and fills a code-to-constant SparseArray once, when
 * the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ShareTarget {
  None(0x00), Email(0x01), Open(0x02), Share(0x03);
  private final int code;
  ShareTarget(final int initCode) { code = initCode; }
  int getCode() { return code; }

  private static final SparseArray byCode = new SparseArray();

  static {
    for (final var n : EnumSet.allOf(ShareTarget.class)) {
      // A code that is already present is not overwritten, so the earliest declared constant for
      // that code is kept.
      if (byCode.get(n.getCode()) == null)
        byCode.put(n.getCode(), n);
    }
  }
}
