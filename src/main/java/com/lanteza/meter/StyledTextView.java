/*
 * Text view that takes its size, in scale-independent pixels, and its typeface from a FontStyle
 * given to applyStyle, keeping that style in a field.
 */
package com.lanteza.meter;

import android.content.Context;
import android.util.TypedValue;

class StyledTextView extends androidx.appcompat.widget.AppCompatTextView {
	private FontStyle style;

	StyledTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
	}

	void applyStyle(FontStyle s) {
		this.style = s;
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.getSize());
		super.setTypeface(s.getTypeface());
	}
}
