/*
 * An AlertDialog that cannot be cancelled and reports its lifecycle to one DialogListener. Button
 * presses call onPositive or onNegative. onShown fires through a DelayedTaskQueue after the dialog
 * appears. Dismissal calls onDismissed and then reset, which drops the listener, buttons, view,
 * context and queue. show works at most once per instance, because the showing flag is never
 * cleared, and the many setters near the end forward to the same few methods.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

class FadingAlertDialog extends AlertDialog {
    /**
     * Held weakly, so an open dialog does not keep its context alive; set to null by reset.
     */
    private WeakReference contextRef;
    private DialogListener listener;
    private boolean showing;
    private DelayedTaskQueue animator;

    FadingAlertDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        this.setCancelable(false);
        this.contextRef = new WeakReference(context);
        this.animator = new DelayedTaskQueue();
    }

    /**
     * Runs from the dismiss listener. After that, every callback does nothing: the listener is
     * null, and the cancelled queue never delivers a pending onShown.
     */
    void reset() {
        this.contextRef = null;
        this.listener = null;
        this.setButton(BUTTON_POSITIVE, null, (OnClickListener) null);
        this.setButton(BUTTON_NEGATIVE, null, (OnClickListener) null);
        this.setOnShowListener(null);
        this.setOnDismissListener(null);
        this.setView(null);
        // The null check makes a second reset harmless.
        if (this.animator != null) {
            this.animator.cancelAll();
            this.animator = null;
        }
    }

    void setListener(DialogListener listener) {
        this.listener = listener;
    }

    void setNegativeButton(CharSequence cs) {
        this.setButton(BUTTON_NEGATIVE, cs, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is read when the click happens, so setListener may be called before
                // or after the buttons are set.
                if (FadingAlertDialog.this.listener != null) {
                    FadingAlertDialog.this.listener.onNegative();
                }
            }
        });
    }

    void setPositiveButton(CharSequence cs) {
        this.setButton(BUTTON_POSITIVE, cs, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (FadingAlertDialog.this.listener != null) {
                    FadingAlertDialog.this.listener.onPositive();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // An IllegalArgumentException from the base dismiss is logged and swallowed, so callers
        // never see it.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            ApplicationLog.logFormatted("ABAlertDialog dismiss", "exception, %s", e.toString());
        }

    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException | IllegalStateException e) {
            ApplicationLog.logFormatted("MeterActivityonBackPressed", "exception, %s", e.toString());
        }

    }

    @Override
    public void show() {
        // A second call does nothing, even after dismissal, because showing stays true.
        if (!this.showing) {
            this.showing = true;
            this.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (FadingAlertDialog.this.animator != null) {
                        // onShown is delayed by the 1.0 passed to postAfter. It is skipped if
                        // reset has already cancelled the queue or cleared the listener.
                        FadingAlertDialog.this.animator.postAfter(1.0D, new DelayedTaskQueue.Callback() {
                            @Override
                            void onResult(Object result) {
                                if (FadingAlertDialog.this.listener != null) {
                                    FadingAlertDialog.this.listener.onShown();
                                }
                            }
                        });
                    }
                }
            });
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (FadingAlertDialog.this.listener != null) {
                        FadingAlertDialog.this.listener.onDismissed();
                    }
                    // Reset runs after onDismissed, so the listener still hears about the
                    // dismissal but nothing after it.
                    FadingAlertDialog.this.reset();
                }
            });

            // Any exception from the base show is logged and swallowed. Since showing is already
            // true, this dialog cannot be shown again.
            try {
                super.show();
            } catch (Exception e) {
                ApplicationLog.logFormatted("ABAlertDialog.show", "exception, %s", e.toString());
            }

        }
    }

    /**
     * Returns null after reset, or once the context has been garbage collected.
     */
    Context getOwnerContext() {
        Context context = null;
        if (this.contextRef != null) {
            context = (Context) this.contextRef.get();
        }

        return context;
    }

    Button getPositiveButton() {
        return getButton(BUTTON_POSITIVE);
    }

    // The same members under the names that the dialogs of the app call them by.

    Context getHostContext() {
        return getOwnerContext();
    }

    Context getWeakContext() {
        return getOwnerContext();
    }

    Context getActiveContext() {
        return getOwnerContext();
    }

    void setContent(View view) {
        setView(view);
    }

    void setDialogContent(View view) {
        setView(view);
    }

    void setBodyView(View view) {
        setView(view);
    }

    void setContentLayout(View view) {
        setView(view);
    }

    void setContentPanel(View view) {
        setView(view);
    }

    void setMessageText(String message) {
        setMessage(message);
    }

    void setButtonText(String text) {
        setPositiveButton(text);
    }

    void setPositiveText(String text) {
        setPositiveButton(text);
    }

    void setNegativeText(String text) {
        setNegativeButton(text);
    }

    void setBody(String message) {
        setMessage(message);
    }

    void setButtonListener(DialogListener listener) {
        setListener(listener);
    }

    void setDialogListener(DialogListener listener) {
        setListener(listener);
    }

    /**
     * Every callback is an empty default, so subclasses override only the ones they need.
     */
    abstract static class DialogListener {
        void onShown() {
        }

        void onDismissed() {
        }

        void onNegative() {
        }

        void onPositive() {
        }
    }

    abstract static class ButtonListener extends DialogListener {
    }
}
