/*
 * Fills its area with a solid color block built from a color scheme; the context is held weakly,
 * so addColorBlock adds nothing once that context has been collected.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

final class ColorBarLayout extends ViewGroup {

	private WeakReference contextRef;

	ColorBarLayout(Context context)
	{
		super(context);
		setContext(context);
	}

	private Context getStoredContext()
	{
		return (contextRef != null) ? (Context) contextRef.get() : null;
	}

	private void setContext(Context context)
	{
		contextRef = new WeakReference(context);
	}

	void addColorBlock(ColorScheme scheme)
	{
		Context context = getStoredContext();
		if (context == null)
			return;

		View view = new View(context);
		view.setBackgroundColor(ThemeColors.colorOf(scheme));
		addView(view);
	}

	// The first child fills the whole layout.
	@Override
	protected void onLayout(boolean changed,
									 int l,
									 int t,
									 int r,
									 int b)
	{
		// Child bounds are relative to this view, so the size is r - l by b - t; only the first
		// child is laid out.
		getChildAt(0).layout(0, 0, r - l, b - t);
	}
}
