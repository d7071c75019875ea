/*
 * Maps each stats period to a stored integer code and back; fromValue looks the code up in a table
 * filled once when the enum class initializes, and returns null for a code with no constant, such
 * as 6.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum StatsPeriod {

   Calendar(0),
   Days(1),
   Weeks(2),
   Months(3),
   Years(4),
   All(5),

   None(-1);

   private StatsPeriod(int value)
   {
      this.value = value;
   }

   static StatsPeriod fromValue(int value)
   {
      return (StatsPeriod) byValue.get(value);
   }

   int getValue()
   {
      return value;
   }

   private final int value;
   private static final SparseArray byValue;

   static {
      byValue = new SparseArray();
      for (Iterator iterator = EnumSet.allOf(StatsPeriod.class).iterator(); iterator.hasNext();)
      {
         StatsPeriod value = (StatsPeriod) iterator.next();
         if (StatsPeriod.byValue.get(value.getValue()) == null)
            StatsPeriod.byValue.put(value.getValue(), value);
      }
   }
}
