/*
 * Builds a vertical grid of icon-and-label cells from an activity entry's grid items. populate
 * keeps only the items that have an icon, up to the row cap, and rebuilds all row and cell views
 * through buildGrid. It then fills the cells in row-major order through setCell. setColumns must
 * hold a positive value whenever populate has items to place, because the row count divides by it.
 * setDataKey chooses which items the entry returns.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Color grid. */
final class ColorGridView extends LinearLayout {
	/**
	 * Every cell's icon is tinted with this one theme color.
	 */
	private static final int iconColor = ThemeColors.gridIconColor;
	private static final int textColor = ThemeColors.gridTextColor;

	private ArrayList dataKey;
	/**
	 * Zero or less means no row cap.
	 */
	private int maxRows;
	private int columns;
	/**
	 * A list of per-row lists, indexed as row then column, kept parallel to textViews.
	 */
	private ArrayList iconViews;
	private ArrayList textViews;
	private FontStyle textFont;
	/**
	 * Held weakly, so currentContext returns null once the context is gone; child views are built
	 * with whatever it returns.
	 */
	private WeakReference contextRef;

	/* layout builder */
	private Context currentContext() {
		if (contextRef != null) {
			return (Context)contextRef.get();
		}
		return null;
	}

	private void init(Context context) {
		contextRef = new WeakReference(context);
		setOrientation(LinearLayout.VERTICAL);
		textFont = AppUtils.fontStyle(14.0F, true);
	}

	private void buildGrid(int rows, int columns) {
		Context context = currentContext();
		ArrayList rowIconViews;
		ArrayList rowTextViews;
		LinearLayout rowView;
		LinearLayout.LayoutParams params;
		LinearLayout imageView;
		int iconSize;
		ImageView iconView;
		ThemedTextView textView;
		// Clears the previous grid so that calling populate again replaces the cells instead of
		// stacking them.
		removeAllViews();
		iconViews = new ArrayList();
		textViews = new ArrayList();
		for (int row = 0; row < rows; row++) {
			rowView = new LinearLayout(context);
			rowView.setOrientation(LinearLayout.HORIZONTAL);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(rowView, params);
			rowIconViews = new ArrayList();
			rowTextViews = new ArrayList();
			for (int column = 0; column < columns; column++) {
				imageView = new LinearLayout(context);
				imageView.setOrientation(LinearLayout.HORIZONTAL);
				// Zero width with weight 1 splits each row evenly between the columns.
				params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				rowView.addView(imageView, params);
				iconView = new ImageView(context);
				iconSize = AppUtils.dpToPx(16.0F);
				params = new LinearLayout.LayoutParams(iconSize, iconSize);
				imageView.addView(iconView, params);
				rowIconViews.add(iconView);
				textView = new ThemedTextView(context);
				textView.setStyle(textFont);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView.addView(textView, params);
				rowTextViews.add(textView);
			}
			iconViews.add(rowIconViews);
			textViews.add(rowTextViews);
		}
	}

	private void setCell(Drawable image, int color, String text, int row, int column) {
		// Out-of-range rows and columns are ignored silently instead of throwing.
		if (row < 0 || row >= iconViews.size()) {
			return;
		}
		ArrayList rowIconViews = (ArrayList)iconViews.get(row);
		ArrayList rowTextViews = (ArrayList)textViews.get(row);
		if (column >= 0 && column < rowIconViews.size()) {
			ImageView iconView = (ImageView)rowIconViews.get(column);
			iconView.setImageDrawable(image);
			iconView.setColorFilter(color);
			ThemedTextView textView = (ThemedTextView)rowTextViews.get(column);
			textView.setText(text);
		}
	}

	/* getters/setters */
	void setColumns(int columns) {
		this.columns = columns;
	}

	void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	void setDataKey(ArrayList dataKey) {
		this.dataKey = dataKey;
	}

	/* populate */
	void populate( ActivityEntry entry ) {
		ArrayList data = entry.getGridItems(dataKey);
		ArrayList cellData = new ArrayList();
		for ( ActivityEntry.GridItem cell : (ArrayList<ActivityEntry.GridItem>)data ) {
			// The cap counts only kept cells, so items without an icon are skipped without using a
			// slot. With maxRows 2 and columns 3, the loop stops at the first item seen after six
			// cells are kept.
			if (maxRows <= 0 || cellData.size() < maxRows * columns) {
				if (cell.getIcon() != null) {
					cellData.add(cell);
				}
			}
			else {
				break;
			}
		}
		if (!cellData.isEmpty()) {
			int columns = this.columns;
			// This is ceiling division: 7 cells in 3 columns give 2 rows, plus 1 for the
			// remainder, so 3 rows. The two trailing cells of the last row keep no icon and no
			// text.
			int rows = cellData.size() / columns;
			if (cellData.size() % columns != 0) {
				rows++;
			}
			buildGrid(rows, columns);
			for ( int i = 0; i < cellData.size(); i++ ) {
				ActivityEntry.GridItem cell = (ActivityEntry.GridItem)cellData.get(i);
				// Row-major placement: with 3 columns, index 4 goes to row 1, column 1.
				int row = i / columns;
				int column = i % columns;
				setCell(cell.getIcon(), iconColor, cell.getLabel(), row, column);
			}
		}
		else {
			// With no items, the grid is emptied rather than left showing the previous entry.
			buildGrid(0, 0);
		}
	}

	/* constructors */
	ColorGridView(Context context) {
		super(context);
		init(context);
	}
}
