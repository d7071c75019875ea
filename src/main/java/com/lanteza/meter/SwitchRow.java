/*
 * Builds a table cell with a switch and a clickable text label side by side, both forwarding to a
 * RowListener. onToggle can reject a switch change by returning false, and the switch is then set
 * back. Without a listener, toggles stand and label clicks do nothing.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class SwitchRow extends TableViewCell {

    static abstract class RowListener {

        /**
         * Returning false rejects the change and reverts the switch.
         */
        abstract boolean onToggle(SwitchRow row, boolean checked);

        abstract void onButtonClick(SwitchRow row);
    }

    // Instance fields

    private androidx.appcompat.widget.SwitchCompat toggle;
    private ThemedTextView button;
    private SwitchRow.RowListener listener;

    // Constructors

    SwitchRow(Context context) {
        super(context);
        this.init(context);
    }

    // Methods

    private void init(Context context) {
        final LinearLayout group = new LinearLayout(context);
        final LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the label take the remaining width, and the margin set below separates it
        // from the switch.
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        buttonParams.setMargins(TableViewCell.horizontalInset, 0, 0, 0);

        group.setOrientation(LinearLayout.HORIZONTAL);

        this.toggle = new androidx.appcompat.widget.SwitchCompat(context);
        this.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (SwitchRow.this.listener != null) {
                    if (!SwitchRow.this.listener.onToggle(SwitchRow.this, checked)) {
                        // Reverting fires this listener again with the opposite value, so onToggle
                        // is also asked about the revert.
                        SwitchRow.this.toggle.setChecked(!checked);
                    }
                }
            }
        });

        group.addView(this.toggle, toggleParams);

        this.button = new ThemedTextView(context);
        this.button.setStyle(TableViewCell.titleFont(TableViewCell.CellStyle.Default));
        this.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (SwitchRow.this.listener != null) {
                    SwitchRow.this.listener.onButtonClick(SwitchRow.this);
                }
            }
        });

        group.addView(this.button, buttonParams);

        this.setStyle(TableViewCell.CellStyle.Default);
        this.setContentView(group);
    }

    void setListener(SwitchRow.RowListener value) {
        this.listener = value;
    }

    @Override
    void setText(CharSequence text) {
        // The text goes to the label view rather than the base cell.
        this.button.setText(text);
    }

    void setChecked(boolean value) {
        // CompoundButton notifies only on an actual change, so a differing value here also reaches
        // onToggle and can be rejected.
        this.toggle.setChecked(value);
    }
}
