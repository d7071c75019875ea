/*
 * Mutable width and height pair built through factories; grow pads both sides, so the size widens
 * by twice each amount.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

final class Dimensions
{
	private Dimensions()
	{
	}

	static Dimensions create()
	{
		return new Dimensions();
	}

	static Dimensions of(float width, float height)
	{
		Dimensions dims = Dimensions.create();

		dims.width = width;
		dims.height = height;

		return dims;
	}

	static Dimensions ofDrawable(Drawable drawable)
	{
		return of(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	static Dimensions zero()
	{
		return of(0f, 0f);
	}

	/**
	 * For example, grow(2, 3) turns a 10 by 10 size into 14 by 16.
	 */
	void grow(float horizontal, float vertical)
	{
		this.width += horizontal + horizontal;
		this.height += vertical + vertical;
	}

	float width;

	float height;
}
