/*
 * Multiple-choice dialog. Callers add item texts and a SelectionListener; show builds a
 * FeatureChoiceAdapter from the stored items and forwards selection queries and toggles to the
 * listener. The adapter's view goes into the dialog with a Done button that calls onConfirm, and
 * reset releases the adapter and drops the items and listener.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

final class MultiChoiceDialog extends FadingAlertDialog
{
	private OptionList itemStore;
	private FeatureChoiceAdapter picker;
	private SelectionListener listener;

	abstract static class SelectionListener
	{
		abstract void onConfirm();

		abstract boolean isItemSelected(int i);

		abstract void onItemToggled(int i);
	}

	MultiChoiceDialog(Context context)
	{
		super(context);
		initStore();
	}

	private void initStore()
	{
		itemStore = OptionList.create();
	}

	/**
	 * After reset itemStore is null, and only the constructor creates one.
	 */
	@Override
	void reset()
	{
		listener = null;
		itemStore = null;
		if (picker != null)
		{
			picker.release();
			picker = null;
		}
		setContent(null);
		super.reset();
	}

	void setItemText(int i, CharSequence charSequence)
	{
		itemStore.addText(i, charSequence);
	}

	void setListener(SelectionListener selectionListener)
	{
		listener = selectionListener;
	}

	@Override
	public void show()
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}
		// The adapter is rebuilt on each show from the items stored so far, so texts set after
		// showing are not displayed.
		picker = new FeatureChoiceAdapter(context);
		for (int i = 0, count = itemStore.size(); i < count; ++i)
		{
			picker.setItemText(itemStore.idAt(i), itemStore.textAt(i));
		}
		picker.setSelectionListener(new FeatureChoiceAdapter.SelectionCallback()
		{
			@Override
			boolean isSelected(int i)
			{
				// With no listener, every item reads as unselected and toggles are ignored.
				return listener != null && listener.isItemSelected(i);
			}

			@Override
			void onSelected(int i)
			{
				if (listener != null)
				{
					listener.onItemToggled(i);
				}
			}
		});
		picker.onEnter();
		View view = picker.getView();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(AppUtils.horizontalMargin, 0, AppUtils.horizontalMargin, AppUtils.bottomMargin);
		ContentLayout contentLayout = new ContentLayout(context);
		contentLayout.addView(view, layoutParams);
		setContent(contentLayout);
		setPositiveButton(AppUtils.localize("Done"));
		// This overload sets the dialog's button listener; the SelectionListener field keeps the
		// caller's listener.
		setListener(new DialogListener()
		{
			@Override
			void onPositive()
			{
				if (listener != null)
				{
					listener.onConfirm();
				}
			}
		});
		super.show();
	}
}
