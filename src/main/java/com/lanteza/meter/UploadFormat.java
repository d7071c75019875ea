/*
 * Maps the integer codes of upload formats to UploadFormat values using a table filled once at
 * class load. fromCode gives null for an unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum UploadFormat {
    None(0),
    KML(1),
    GPX(2),
    CSV(3),
    TCX(4),
    FIT(5);

    private static final SparseArray byCode;
    private final int code;

    static {
        byCode = new SparseArray();
        Iterator iterator = EnumSet.allOf(UploadFormat.class).iterator();
        while (iterator.hasNext()) {
            UploadFormat uploadFormat = (UploadFormat) iterator.next();
            // Only the first format with a given code is stored.
            if (byCode.get(uploadFormat.getCode()) == null) {
                byCode.put(uploadFormat.getCode(), uploadFormat);
            }
        }
    }

    private UploadFormat(int code) {
        this.code = code;
    }

    static UploadFormat fromCode(int code) {
        return (UploadFormat) byCode.get(code);
    }

    int getCode() {
        return this.code;
    }
}
