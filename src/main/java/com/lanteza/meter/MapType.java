/*
 * Map display kinds, each with a fixed integer code; fromCode looks a code up in a table filled
 * once when the class loads and returns null for an unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MapType
{
    Standard(0),
    Satellite(1),
    Hybrid(2),
    Terrain(3);

    private final int code;

    MapType(int code)
    {
        this.code = code;
    }

    private static final SparseArray byValue = new SparseArray();
    static
    {
        for (MapType s : EnumSet.allOf(MapType.class))
            if (byValue.get(s.getCode()) == null)
                byValue.put(s.getCode(), s);
    }

    static MapType fromCode(int code)
    {
        return (MapType)byValue.get(code);
    }

    int getCode()
    {
        return code;
    }

}
