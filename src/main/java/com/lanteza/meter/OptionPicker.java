package com.lanteza.meter;

import android.content.Context;

/**
 * The item picker under the name the settings screens give it.
 */
final class OptionPicker extends ItemPickerDialog {
    OptionPicker(Context context) {
        super(context);
    }
}
