/*
 * Shows a spinner progress dialog at most once per instance, with an optional Cancel button. When
 * the dialog appears with a listener set, it queues the listener's onComplete on a
 * DelayedTaskQueue after a delay of 1.0. Cancel drops the queued work, calls onCancel and
 * dismisses the dialog. Any dismissal runs releaseContext, which clears the listener and the queue
 * before the superclass releases its context. Once the owner context is gone, show does nothing.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.DialogInterface;

final class CancellableProgressDialog extends WeakContextProgressDialog {

  /**
   * onCancel defaults to a no-op, so subclasses only have to supply onComplete.
   */
  abstract static class ProgressCallback {

    void onCancel() {
    }

    abstract void onComplete();
  }

  /**
   * Defaults to true in init and is read only inside show, so changing it after show does not add
   * or remove the button.
   */
  private boolean cancellable;
  /**
   * Set on the first successful pass through show and never cleared, so later calls return early.
   */
  private boolean shown;
  private ProgressCallback listener;
  /**
   * Holds the pending completion task; nulled on cancel or release so later handlers skip it.
   */
  private DelayedTaskQueue lapTracker;

  CancellableProgressDialog(Context context) {
    super(context);
    init();
  }

  private void init() {
    cancellable = true;
    lapTracker = new DelayedTaskQueue();
  }

  @Override
  void releaseContext() {
    // Cleared first so a queued onResult finds no listener and does not call onComplete after
    // release.
    listener = null;

    if (lapTracker != null) {
      lapTracker.cancelAll();
      lapTracker = null;
    }

    super.releaseContext();
  }

  void setListener(ProgressCallback aListener) {
    listener = aListener;
  }

  void setCancellable(boolean isCancellable) {
    cancellable = isCancellable;
  }

  /**
   * Alias of setListener.
   */
  void setProgressCallback(ProgressCallback aListener) {
    setListener(aListener);
  }

  /**
   * Alias of setCancellable.
   */
  void setCancelEnabled(boolean isCancellable) {
    setCancellable(isCancellable);
  }

  /**
   * Goes only through releaseContext and does not call dismiss itself.
   */
  void dismissProgress() {
    releaseContext();
  }

  @Override
  public void show() {
    // Without an owner context nothing is shown and shown stays false, so a later call can still
    // try.
    if (getOwnerContext() == null)
      return;

    if (shown)
      return;

    shown = true;
    setProgressStyle(STYLE_SPINNER);

    if (cancellable) {
      setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (lapTracker != null) {
            lapTracker.cancelAll();
            lapTracker = null;
          }

          if (listener != null)
            listener.onCancel();

          dismiss();
        }
      });
    }

    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        if (listener != null) {
          // onResult checks the listener again because a cancel or release during the delay may
          // have cleared it.
          lapTracker.postAfter(1.0, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object context) {
              if (listener != null)
                listener.onComplete();
            }
          });
        }
      }
    });
    // Every dismissal, whether from the button or elsewhere, ends in releaseContext.
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        releaseContext();
      }
    });

    // A failure in the platform show is logged and swallowed, and shown stays true.
    try {
      super.show();
    } catch (Exception e) {
      ApplicationLog.logFormatted("ActivityAlert.show", "exception, %s", e.toString());
    }
  }
}
