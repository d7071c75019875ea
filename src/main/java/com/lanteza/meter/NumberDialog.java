package com.lanteza.meter;

import android.content.Context;

/**
 * The number picker under the names the run editor gives it: integer and fraction digits, a
 * plain value, and a listener told when the dialog finishes.
 */
final class NumberDialog extends NumberPickerDialog {
    NumberDialog(Context context) {
        super(context);
    }

    void setIntegerDigits(int digits) {
        setPlacesLeft(digits);
    }

    void setFractionDigits(int digits) {
        setPlacesRight(digits);
    }

    void setValue(double value) {
        setDoubleValue(value);
    }

    double getValue() {
        return getDoubleValue();
    }

    void setListener(final Listener listener) {
        setListener(new NumberPickerListener() {
            @Override
            void onPrepare(NumberPickerDialog dialog) {
                listener.onPrepare(NumberDialog.this);
            }

            @Override
            void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                listener.onFinish(NumberDialog.this, confirmed);
            }
        });
    }

    abstract static class Listener {
        abstract void onPrepare(NumberDialog source);

        abstract void onFinish(NumberDialog source, boolean accepted);
    }
}
