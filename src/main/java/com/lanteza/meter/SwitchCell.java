package com.lanteza.meter;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The switch of a table cell, as the listeners see it; CheckableSwitch is the one the cells
 * create.
 */
class SwitchCell extends SwitchCompat {

    SwitchCell(Context context) {
        super(context);
    }

    void setOn(boolean on) {
        setChecked(on);
    }

    /** Return false to reject the new state and restore the previous one. */
    abstract static class ToggleListener extends CheckableSwitch.OnToggleListener {
        abstract boolean onToggle(SwitchCell cell, boolean on);

        @Override
        boolean onToggle(CheckableSwitch theSwitch, boolean newState) {
            return onToggle((SwitchCell) theSwitch, newState);
        }
    }

    abstract static class OnToggleListener extends ToggleListener {
    }
}
