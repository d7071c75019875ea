/*
 * Maps integer codes to setting options; fromCode looks them up in a SparseArray filled once when
 * the enum class loads, and returns null for any code without an option.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SettingOption {
    AppSetting(0),
    Yes(1),
    No(2);

    private final int code;

    private static final SparseArray valuesByCode = new SparseArray();

    static {
        for (final SettingOption value : EnumSet.allOf(SettingOption.class)) {
            // If two options shared a code, the first one declared would keep it.
            if (valuesByCode.get(value.getCode()) == null) {
                valuesByCode.put(value.getCode(), value);
            }
        }
    }

    SettingOption(final int code) {
        this.code = code;
    }

    static SettingOption fromCode(final int code) {
        return (SettingOption) valuesByCode.get(code);
    }

    int getCode() {
        return code;
    }
}
