/*
 * Drives a one-section checklist table whose rows show texts keyed by item ids. The selection
 * callback answers which ids carry a checkmark, and it also receives a row's id when
 * willDisplayCell runs. After that call every visible row's checkmark is recomputed, so a change
 * in selection shows at once.
 */
package com.lanteza.meter;

import android.content.Context;

final class FeatureChoiceAdapter extends TableController {
	static abstract class SelectionCallback {
		abstract boolean isSelected(final int itemId);

		abstract void onSelected(final int itemId);
	}

	private OptionList entries = OptionList.create();

	private SelectionCallback selectionCallback;

	FeatureChoiceAdapter(final Context context) {
		super(context);
	}

	@Override
	TableViewCell cellForRow(final int section, final int row, final TableViewCell reusableCell) {
		TableViewCell cell = reusableCell;
		// A new cell is made only when none is offered for reuse; with no context the result is
		// null and nothing is configured.
		if (reusableCell == null) {
			Context context = getContext();
			cell = context != null ? new TableViewCell(context) : null;
		}

		if (cell != null) {
			cell.setText(entries.textAt(row));
			// Without a callback, every row shows no checkmark.
			TableViewCell.AccessoryType accessoryType = selectionCallback != null && selectionCallback.isSelected(entries.idAt(row)) ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None;
			cell.setAccessoryType(accessoryType);
		}
		return cell;
	}

	@Override
	void willDisplayCell(final int section, final int row, final TableViewCell cell) {
		SelectionCallback callback = selectionCallback;
		if (callback != null) {
			callback.onSelected(entries.idAt(row));
		}

		// Refreshes every row of section 0, not just the one passed in, because the callback may
		// have moved the selection away from another row. Rows with no cell on screen are skipped.
		int itemCount = entries.size();
		for (int index = 0; index < itemCount; ++index) {
			TableViewCell currentCell = TableView.findCellIn(getTable(), 0, index);
			if (currentCell != null) {
				TableViewCell.AccessoryType accessoryType = selectionCallback != null && selectionCallback.isSelected(entries.idAt(index)) ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None;
				currentCell.setAccessoryType(accessoryType);
			}
		}
	}

	@Override
	int getSectionCount() {
		return 1;
	}

	@Override
	int getItemCount(final int section) {
		return entries.size();
	}

	@Override
	int getTotalRowCount() {
		return 1;
	}

	@Override
	void release() {
		selectionCallback = null;
		entries = null;
		super.release();
	}

	@Override
	int getRowHeight(final int section, final int row) {
		return 0;
	}

	@Override
	void onEnter() {
		TableView.rebuildIfPresent(getTable());
	}

	/**
	 * Adds to the entry list that cellForRow and getItemCount read. Call it before release, which
	 * drops that list.
	 */
	void setItemText(final int itemId, final CharSequence text) {
		entries.addText(itemId, text);
	}

	void setSelectionListener(final SelectionCallback listener) {
		selectionCallback = listener;
	}
}
