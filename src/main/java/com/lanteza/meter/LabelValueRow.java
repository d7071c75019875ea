/*
 * Builds a horizontal row with a right-aligned label followed by a left-aligned value that fills
 * the remaining width. setLeft and setRight remove any current view and store the new one. Each
 * then calls layoutViews, which reapplies font, color, gravity and margins to both views, and adds
 * the view: the label at index 0 and the value at the end.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/// Lays out a label view and a value view side by side.
final class LabelValueRow extends LinearLayout {
	LabelValueRow(final Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		setOrientation(HORIZONTAL);
	}

	private void layoutViews() {
		if (left != null) {
			left.setGravity(Gravity.END);
			left.setStyle(TableViewCell.titleFont(TableViewCell.CellStyle.Value2));
			left.setTextColor(TableViewCell.normalTitleColor(TableViewCell.CellStyle.Value2));
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Half the cell inset on each side of the gap makes one full inset between label and
			// value.
			params.setMargins(0, 0, TableViewCell.horizontalInset / 2, 0);
			left.setLayoutParams(params);
		}
		if (right != null) {
			right.setGravity(Gravity.START);
			right.setStyle(TableViewCell.detailFont(TableViewCell.CellStyle.Value2));
			right.setTextColor(TableViewCell.normalDetailColor(TableViewCell.CellStyle.Value2));
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(TableViewCell.horizontalInset / 2, 0, 0, 0);
			right.setLayoutParams(params);
		}
	}

	private ThemedTextView left;
	private ThemedTextView right;

	void setLeft(final ThemedTextView theLeft) {
		if (left != null)
			removeView(left);
		left = theLeft;
		layoutViews();
		// Inserting at index 0 keeps the label first even if the value view was added earlier.
		addView(left, 0);
	}

	void setRight(final ThemedTextView theRight) {
		if (right != null)
			removeView(right);
		right = theRight;
		layoutViews();
		addView(right);
	}
}
