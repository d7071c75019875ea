/*
 * Base for progress dialogs that hold their owner context only weakly and that the user cannot
 * cancel. releaseContext tears one down by dropping the context, clearing buttons and listeners,
 * and dismissing it.
 */
package com.lanteza.meter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

abstract class WeakContextProgressDialog extends ProgressDialog
{
  private WeakReference<Context> contextRef;

  private void attachContext(final Context context)
  {
    contextRef = new WeakReference<>(context);
    setCancelable(false);
  }

  Context getOwnerContext()
  {
    // Returns null after releaseContext, or once the context has been garbage collected.
    return (contextRef != null) ? contextRef.get() : null;
  }

  void releaseContext()
  {
    contextRef = null;
    // Nulling the buttons and listeners drops the references they held before the dialog is
    // dismissed.
    setButton(BUTTON_POSITIVE, (CharSequence)null, (DialogInterface.OnClickListener)null);
    setButton(BUTTON_NEGATIVE, (CharSequence)null, (DialogInterface.OnClickListener)null);
    setOnShowListener(null);
    setOnDismissListener(null);
    dismiss();
  }

  WeakContextProgressDialog(final Context context)
  {
    super(context);
    attachContext(context);
  }

  @Override
  public void dismiss()
  {
    // Any exception from the platform dismiss is discarded, so callers never see a failure from
    // dismissing.
    try
    {
      super.dismiss();
    }
    catch (final Exception e)
    {
    }
  }
}
