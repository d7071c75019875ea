/*
 * Shows a horizontal progress dialog at most once, tied to an owner context held by the base
 * class. When a listener is set, onComplete fires one second after the dialog appears. A Cancel
 * button is added unless setCancellable(false) was called first. Pressing it cancels that pending
 * callback, calls onCancelled, and dismisses the dialog. Any dismissal calls releaseContext, which
 * drops the listener and queued tasks before the base releases the context.
 */
package com.lanteza.meter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

final class HorizontalProgressDialog extends WeakContextProgressDialog {

    private DelayedTaskQueue task;
    private ProgressListener listener;
    /**
     * Set on the first accepted show, so later calls return early and listeners are not attached
     * twice.
     */
    private boolean shown;
    private boolean cancellable;

    HorizontalProgressDialog(Context context) {
        super(context);
        initTask();
    }

    private void initTask() {
        this.cancellable = true;
        this.task = new DelayedTaskQueue();
    }

    @Override
    void releaseContext() {
        this.listener = null;

        if (this.task != null) {
            this.task.cancelAll();
            this.task = null;
        }

        super.releaseContext();
    }

    void setCancellable(boolean value) {
        this.cancellable = value;
    }

    void setListener(ProgressListener value) {
        this.listener = value;
    }

    /**
     * A null maximum keeps the current max and hides the progress number text by clearing its
     * format.
     */
    void setMaxValue(Integer value) {
        if (value != null) {
            setMax(value);
        } else {
            setProgressNumberFormat(null);
        }
    }

    @Override
    public void show() {
        // Once the context has been released, show does nothing, which keeps a dismissed dialog
        // from reopening.
        if (getOwnerContext() == null) {
            return;
        }
        if (this.shown) {
            return;
        }
        this.shown = true;

        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Must be set before show; changing cancellable afterwards does not add or remove the
        // button.
        if (this.cancellable) {
            final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the queue first means a pending onComplete cannot fire after
                    // onCancelled.
                    if (task != null) {
                        task.cancelAll();
                        task = null;
                    }
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    dismiss();
                }
            };
            setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString("Cancel"), onClick);
        }
        final DialogInterface.OnShowListener onShow = new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    // The listener is checked again when the delay ends, so clearing it within
                    // that second suppresses onComplete.
                    task.postAfter(1.0, new DelayedTaskQueue.Callback() {
                        @Override
                        void onResult(Object result) {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    });
                }
            }
        };
        setOnShowListener(onShow);
        final DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Releasing on dismiss covers both the Cancel button and every other way the
                // dialog closes.
                releaseContext();
            }
        };
        setOnDismissListener(onDismiss);
        super.show();
    }

    /**
     * Both callbacks are empty by default, so a subclass overrides only the ones it needs.
     */
    abstract static class ProgressListener {

        void onCancelled() {
        }

        void onComplete() {
        }
    }
}
