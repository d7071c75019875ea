/*
 * Enumerates property identifiers, each with an integer code, indexed in a SparseArray by code
 * when the class loads; only AppProperties, code 0, exists.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

  enum PropertyId
    {
    AppProperties(0);

    private final static SparseArray byCode = new SparseArray();

    final private int code;

    /**
     * Runs after byCode is initialised because it follows that declaration; if two constants
     * shared a code, the first one declared would keep the slot.
     */
    static
      {
      for (PropertyId t : EnumSet.allOf(PropertyId.class))
        {
        if (PropertyId.byCode.get(t.getCode()) == null)
          {
          PropertyId.byCode.put(t.getCode(), t);
          }
        }
      }

    PropertyId(final int code) { this.code = (code); }

    int getCode() { return this.code; }
    }
