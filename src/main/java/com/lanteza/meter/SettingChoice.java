/*
 * Pairs each setting choice (follow the app setting, yes, no) with an integer code. It builds a
 * code-to-constant table when the enum class loads, so stored codes can be turned back into
 * choices.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum SettingChoice
{
    AppSetting(0),
    Yes(1),
    No(2);

    private static final SparseArray<SettingChoice> byCode;
    private final int code;

    static {
        byCode = new SparseArray();
        final Iterator<SettingChoice> iterator = EnumSet.allOf(SettingChoice.class).iterator();
        while (iterator.hasNext()) {
            final SettingChoice settingChoice = iterator.next();
            // Keeps the first constant in ordinal order for a code; codes 0 to 2 are all distinct
            // here.
            if (SettingChoice.byCode.get(settingChoice.getCode()) == null) {
                SettingChoice.byCode.put(settingChoice.getCode(), settingChoice);
            }
        }
    }

    private SettingChoice(final int code) {
        this.code = code;
    }

    /**
     * Unknown codes such as 3 yield null.
     */
    static SettingChoice fromCode(final int n) {
        return SettingChoice.byCode.get(n);
    }

    int getCode() {
        return this.code;
    }
}
