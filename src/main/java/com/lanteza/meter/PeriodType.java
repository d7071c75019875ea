/*
 * Three period kinds, each carrying an integer code, with a static table from code to constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PeriodType {
   Current(0),
   Previous(1),
   Invalid(2);

   private final int code;

   PeriodType(int code) {
      this.code = code;
   }

   // reverse lookup table
   private static final SparseArray codeLookup = new SparseArray();

   static {
      // This runs after every constant is constructed, because enum constants initialize before
      // later static fields. If two constants share a code, the first one in declaration order
      // keeps the entry.
      for (PeriodType type : EnumSet.allOf(PeriodType.class)) {
         if (codeLookup.get(type.getCode()) == null)
            codeLookup.put(type.getCode(), type);
      }
   }

   private int getCode() {
      return code;
   }

   @Override
   public String toString() {
      switch (this) {
         case Current:  return "Current";
         case Previous: return "Previous";
         case Invalid:  return "Invalid";
      }
      return super.toString();
   }
}
