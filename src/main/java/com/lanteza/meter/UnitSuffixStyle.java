/*
 * Lists the unit-suffix styles with their integer codes and fills a code-to-constant table when
 * the enum class initializes.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum UnitSuffixStyle {

   None(0),
   AppendLong(1),
   AppendShort(2),
   AppendShorter(3),
   Long(4),
   Short(5),
   Shorter(6);

   private UnitSuffixStyle(int value)
   {
      this.value = value;
   }

   private int getValue()
   {
      return value;
   }

   private final int value;
   private static final SparseArray byValue;

   static {
      byValue = new SparseArray();
      for (Iterator iterator = EnumSet.allOf(UnitSuffixStyle.class).iterator(); iterator.hasNext();)
      {
         UnitSuffixStyle value = (UnitSuffixStyle) iterator.next();
         // If two constants shared a code, the first in declaration order would be kept; the codes
         // 0 to 6 are all distinct.
         if (UnitSuffixStyle.byValue.get(value.getValue()) == null)
            UnitSuffixStyle.byValue.put(value.getValue(), value);
      }
   }
}
