/*
 * Builds and shows a dialog holding a vertical column of buttons, one for each id/text pair in an
 * OptionList, and reports the tapped id to an ItemListener before dismissing. Callers add items,
 * set the listener and optionally mark a selected id, and then call show, which builds the layout
 * from those fields. The id passed last to addItem gets an extra top margin, and the selected id
 * gets a different text colour. The constructor creates the list, and reset sets it back to null
 * along with the other fields.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class ChoiceDialog extends FadingAlertDialog {
	private OptionList items;
	private ItemListener listener;
	private Integer currentIndex;
	private Integer selectedValue;

	ChoiceDialog(Context context) {
		super(context);
		this.initItems();
	}

	private void initItems() {
		this.items = OptionList.create();
	}

	@Override
	void reset() {
		this.items = null;
		this.listener = null;
		this.currentIndex = null;
		this.selectedValue = null;
		super.reset();
	}

	void addItem(int id, String value) {
		this.setItemText(id, value);
		// Each call overwrites currentIndex, so only the id from the last addItem gets
		// selectedMargin in show; setItemText alone leaves it unchanged.
		this.currentIndex = Integer.valueOf(id);
	}

	void setItemText(int id, CharSequence value) {
		this.items.addText(id, value);
	}

	void setListener(ItemListener listener) {
		this.listener = listener;
	}

	void setSelected(int id) {
		this.selectedValue = Integer.valueOf(id);
	}

	@Override
	public void show() {
		// Without a host context nothing is built and the dialog is not shown.
		Context context = this.getHostContext();
		if (context == null) {
			return;
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int rowHeight = AppUtils.dp(48.0F);
		int count = this.items.size();
		for (int i = 0; i < count; ++i) {
			StyledButton button = new StyledButton(context);
			button.setText(this.items.textAt(i));
			button.setBackgroundColor(ThemeColors.backgroundColor);
			int id = this.items.idAt(i);
			// Selection is matched by item id, not by row position.
			if ((this.selectedValue != null) && (this.selectedValue.intValue() == id)) {
				button.setTextColor(ThemeColors.selectedTextColor);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ChoiceDialog.this.listener != null) {
						// The listener gets the item id captured for this row, not the loop index.
						ChoiceDialog.this.listener.onSelected(id);
					}
					ChoiceDialog.this.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
			int topMargin = 0;
			// The first row always gets edgeMargin on top, even if it is the currentIndex item;
			// for ids 5, 7, 9 with 9 added last, row 0 gets edgeMargin and row 2 gets
			// selectedMargin on top and edgeMargin below.
			if (i == 0) {
				topMargin = AppUtils.edgeMargin;
			} else if ((this.currentIndex != null) && (this.currentIndex.intValue() == id)) {
				topMargin = AppUtils.selectedMargin;
			}
			int bottomMargin = 0;
			if (i == count - 1) {
				bottomMargin = AppUtils.edgeMargin;
			}
			params.setMargins(AppUtils.sideMargin, topMargin, AppUtils.sideMargin, bottomMargin);
			layout.addView(button, params);
		}
		this.setContent(layout);
		super.show();
	}

	static abstract class ItemListener {
		abstract void onSelected(int i);
	}
}
