/*
 * Wraps a switch cell so a registered listener can veto each toggle: the checked-change handler
 * asks onToggle and, on refusal, sets the switch back. The reverting flag, shared between that
 * handler and its own setChecked call, keeps the restoring change from reaching onToggle. setOn
 * and setOnQuiet both call setChecked, which fires the same handler.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.CompoundButton;

final class CheckableSwitch extends SwitchCell {

    private OnToggleListener listener;

    private boolean reverting;

    CheckableSwitch(Context context) {
        super(context);
        initListener(context);
    }

    private void initListener(Context context) {
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // The listener may veto the change, in which case the previous state is restored.
                if (reverting) {
                    return;
                }
                if (listener != null && !listener.onToggle(CheckableSwitch.this, checked)) {
                    boolean revert = !checked;
                    // Reverting fires this listener again, but onToggle is not called with the
                    // restored state.
                    reverting = true;
                    // The finally block clears the flag even if setChecked throws, so later
                    // toggles still reach the listener.
                    try {
                        setChecked(revert);
                    } finally {
                        reverting = false;
                    }
                }
            }
        });
    }

    boolean isOn() {
        return isChecked();
    }

    void setListener(OnToggleListener listener) {
        this.listener = listener;
    }

    void setOn(boolean enabled) {
        setChecked(enabled);
    }

    void setOnQuiet(boolean enabled, boolean animate) {
        setChecked(enabled);
    }

    abstract static class OnToggleListener {
        abstract boolean onToggle(CheckableSwitch theSwitch, boolean newState);
    }
}
