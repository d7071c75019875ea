/*
 * Rank constants with fixed integer codes 0 to 7; the static block fills codeMap from code to
 * constant, keeping the first constant whenever two share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RankType
{
  None(0),
  Best(1),
  Better(2),
  Median(3),
  Worse(4),
  Worst(5),
  Official(6),
  Current(7);

  private final int code;

  private static final SparseArray codeMap = new SparseArray();
  static
  {
    for(RankType rank : EnumSet.allOf(RankType.class))
    {
      int key = rank.getCode();
      if (codeMap.get(key) == null)
      {
        codeMap.put(key, rank);
      }
    }
  }
  
  private RankType(int code)
  { this.code = code;
  }
  
  private int getCode()
  { return this.code;
  }
}
