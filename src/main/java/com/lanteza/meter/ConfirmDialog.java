package com.lanteza.meter;

import android.content.Context;

/** A yes/no alert: FadingAlertDialog, with the listener named as its callers name it. */
class ConfirmDialog extends FadingAlertDialog {

    ConfirmDialog(Context context) {
        super(context);
    }

    abstract static class ConfirmListener extends DialogListener {
    }
}
