/*
 * Dialog for picking a duration as hours, minutes and seconds, backed by a single seconds value.
 * Each call to show builds a new picker layout from the current value, with one label row under
 * three side-by-side NumberPickers. On OK the pickers are added back up into seconds and reported
 * with a flag saying whether the value changed. reset drops the listener and picker references.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public final class TimeDurationPickerDialog extends FadingAlertDialog {
    abstract static class Listener {
        abstract void onCancel(final TimeDurationPickerDialog dialog);
        abstract void onConfirm(final TimeDurationPickerDialog dialog, final boolean modified);
    }

    /**
     * Pads minutes and seconds to two digits; the hours picker has no formatter and shows plain
     * numbers.
     */
    private static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return AppUtils.format("%02d", value);
        }
    };
    private Listener durationListener;
    /**
     * Duration in seconds; may hold fractions, but the pickers show whole seconds.
     */
    private double seconds;

    private NumberPicker secondsPicker;

    private NumberPicker minutesPicker;

    private NumberPicker hoursPicker;

    TimeDurationPickerDialog(final Context context) { super(context); }
    void setListener(final Listener listener) { durationListener = listener; }
    void setSeconds(final double value) { seconds = value; }
    double getSeconds() { return seconds; }

    @Override
    public void show() {
        final Context context = getHostContext();
        if (context == null) return;

        if (durationListener != null) durationListener.onCancel(this);

        final LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout pickerRow = new LinearLayout(context);
        pickerRow.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, 0);
        contentLayout.addView(pickerRow, containerParams);

        final LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        pickerParams.setMargins(0, 0, AppUtils.columnSpacing, 0);
        hoursPicker = new NumberPicker(AppUtils.pickerContext(context));
        pickerRow.addView(hoursPicker, pickerParams);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(99);
        hoursPicker.setFocusableInTouchMode(true);
        minutesPicker = new NumberPicker(AppUtils.pickerContext(context));
        pickerRow.addView(minutesPicker, pickerParams);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setFormatter(TWO_DIGIT_FORMATTER);
        minutesPicker.setFocusableInTouchMode(true);
        secondsPicker = new NumberPicker(AppUtils.pickerContext(context));
        pickerRow.addView(secondsPicker, pickerParams);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setFormatter(TWO_DIGIT_FORMATTER);
        secondsPicker.setFocusableInTouchMode(true);

        // Clamp to the largest duration the pickers can show
        if (seconds > 359999.0) {
            hoursPicker.setValue(99);
            minutesPicker.setValue(59);
            secondsPicker.setValue(59);
        }
        else {
            // Rounds to the nearest whole second, then splits it up. Example: 3725.6 becomes 3726,
            // shown as 1 h, 02 min, 06 s.
            final int stepSeconds = (int) (seconds + 0.5);
            secondsPicker.setValue(stepSeconds % 60);
            minutesPicker.setValue((stepSeconds / 60) % 60);
            hoursPicker.setValue(stepSeconds / 3600);
        }

        final LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams labelContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelContainerParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, 0);
        contentLayout.addView(labelRow, labelContainerParams);

        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        labelParams.setMargins(0, AppUtils.labelTopMargin, AppUtils.columnSpacing, 0);
        final TextView hoursLabel = new ThemedTextView(context);
        hoursLabel.setText(AppUtils.localized("Hours"));
        hoursLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelRow.addView(hoursLabel, labelParams);
        final TextView minutesLabel = new ThemedTextView(context);
        minutesLabel.setText(AppUtils.localized("Minutes"));
        minutesLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelRow.addView(minutesLabel, labelParams);
        final TextView secondsLabel = new ThemedTextView(context);
        secondsLabel.setText(AppUtils.localized("Seconds"));
        secondsLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelRow.addView(secondsLabel, labelParams);

        setContent(contentLayout);
        setNegativeButton(AppUtils.localized("Cancel"));
        setPositiveButton(AppUtils.localized("OK"));
        setListener(new DialogListener() {
            @Override
            void onPositive() {
                final double newSeconds = totalSeconds();

                // Compares the stored value with the picker total, so a fractional value such as
                // 12.3, shown as 12, is reported as modified and stored as 12.0 even if untouched.
                final boolean secondsChanged = seconds != newSeconds;
                seconds = newSeconds;

                if (durationListener != null)
                    durationListener.onConfirm(TimeDurationPickerDialog.this, secondsChanged);
            }
        });
        super.show();
    }

    /**
     * Integer arithmetic before widening; the largest total, 359999, fits easily.
     */
    private double totalSeconds() {
        double seconds = 0.0;
        seconds += hoursPicker.getValue() * 3600;
        seconds += minutesPicker.getValue() * 60;
        seconds += secondsPicker.getValue();
        return seconds;
    }

    @Override
    void reset() {
        // Drops the listener and pickers; show creates new pickers each time it runs.
        durationListener = null;
        secondsPicker = null;
        minutesPicker = null;
        hoursPicker = null;
        super.reset();
    }
}
