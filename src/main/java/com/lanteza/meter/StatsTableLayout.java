/*
 * Renders activity items as a grid of cells, each a small label above a larger value. setItems and
 * setColumnCount, and optionally setMaxRows, are set before populate. populate filters the items
 * through the activity, caps them, sizes the grid and calls rebuildGrid, which discards and
 * recreates every row view. labelRows and valueRows are parallel lists indexed by row, then
 * column, and setCellText writes into them by that pair.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

final class StatsTableLayout extends LinearLayout {

	private int cellGap;
	private int rowGap;
	private int rowCount;
	private int columnCount;
	private int columnsPerRow;
	private int maxRows;
	/**
	 * Each entry is the list of value views for one row, matching the label list at the same index
	 * in labelRows.
	 */
	private ArrayList valueRows;
	private ArrayList labelRows;
	private ArrayList items;
	private FontStyle smallFont;
	private FontStyle largeFont;
	private WeakReference contextRef;

	private Context getStoredContext()
	{
		return (contextRef != null) ? (Context) contextRef.get() : null;
	}

	private void initConfig(Context context)
	{
		contextRef = new WeakReference(context);
		setOrientation(LinearLayout.VERTICAL);

		rowGap = AppUtils.dp(4.0F);
		cellGap = AppUtils.dp(2.0F);
		smallFont = AppUtils.font(14.0F, false);
		largeFont = AppUtils.font(16.0F, true);
	}

	/**
	 * A row or column outside the built grid is skipped without writing anything.
	 */
	private void setCellText(String label, String value, int row, int column)
	{
		if (row < 0 || row >= AppUtils.sizeOf(labelRows))
			return;

		ArrayList labels = (ArrayList) labelRows.get(row);
		ArrayList values = (ArrayList) valueRows.get(row);

		if ((column < 0) || (column >= AppUtils.sizeOf(labels)))
			return;

		((ThemedTextView) labels.get(column)).setText(label);
		((ThemedTextView) values.get(column)).setText(value);
	}

	private void rebuildGrid()
	{
		// Clean up and set up the rows.
		Context context = getStoredContext();

		removeAllViews();

		labelRows = new ArrayList();
		valueRows = new ArrayList();

		for (int row = 0; row < rowCount; row++)
		{
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(VERTICAL);
			addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			ArrayList columnLabels = new ArrayList();
			ArrayList columnValues = new ArrayList();

			// Allocate labels.
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, rowGap, 0, 0);
			rowLayout.addView(layout, layoutParams);

			LinearLayout valuesLayout = new LinearLayout(context);
			valuesLayout.setOrientation(LinearLayout.HORIZONTAL);
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only the last row gets a bottom margin; other rows are spaced by the top margin of
			// the next label strip.
			if (row == (rowCount - 1))
				layoutParams.setMargins(0, 0, 0, rowGap);
			rowLayout.addView(valuesLayout, layoutParams);

			for (int column = 0; column < columnsPerRow; column++)
			{
				// Layout for labels.
				layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0F);
				// Edge columns get the gap only on their inner side; with a single column the
				// first branch applies, so that column gets a right gap only.
				if (column == 0)
					layoutParams.setMargins(0, 0, cellGap, 0);
				else if (column == (columnsPerRow - 1))
					layoutParams.setMargins(cellGap, 0, 0, 0);
				else
					layoutParams.setMargins(cellGap, 0, cellGap, 0);

				// Allocate the label.
				ThemedTextView label = new ThemedTextView(context);
				label.setStyle(smallFont);
				label.setTextColor(AppUtils.textColor());
				label.setGravity(Gravity.BOTTOM);
				layout.addView(label, layoutParams);
				columnLabels.add(label);

				// Allocate the value.
				ThemedTextView value = new ThemedTextView(context);
				value.setStyle(largeFont);
				value.setGravity(Gravity.TOP);
				valuesLayout.addView(value, layoutParams);
				columnValues.add(value);
			}

			labelRows.add(columnLabels);
			valueRows.add(columnValues);
		}
	}

	StatsTableLayout(Context context)
	{
		super(context);
		initConfig(context);
	}

	int getRowCount()
	{
		return rowCount;
	}

	void setColumnCount(int count)
	{
		columnCount = count;
	}

	void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	void populate(ActivityEntry activity)
	{
		// Filter the set of values based on the caller-supplied predicate(s).
		ArrayList itemsToRender = new ArrayList();
		for (Iterator it = activity.filter(items).iterator(); it.hasNext();)
		{
			ActivityEntry.Item item = (ActivityEntry.Item) it.next();

			// Continue adding to the list of item values to render until the max row count is reached.
			// Note: if the maxRows property is not > 0, then no maximum applies.
			boolean maxReached = maxRows > 0 && itemsToRender.size() >= maxRows * columnCount;
			if (maxReached)
				break;

			itemsToRender.add(item);
		}

		if (!itemsToRender.isEmpty())
		{
			columnsPerRow = columnCount;
			// Rows round up: 7 items in 3 columns give 2 full rows plus 1, so rowCount is 3 and
			// item 5 lands in row 1, column 2. columnCount must be positive here.
			rowCount = itemsToRender.size() / columnsPerRow;
			if (itemsToRender.size() % columnsPerRow != 0)
				++rowCount;

			rebuildGrid();

			for (int i = 0; i < itemsToRender.size(); i++)
			{
				ActivityEntry.Item item = (ActivityEntry.Item) itemsToRender.get(i);

				// Load the label and value into the grid cell.
				setCellText(item.getLabel(), item.getValue(), i / columnsPerRow, i % columnsPerRow);
			}
		}
		else
		{
			// Nothing to display.
			columnsPerRow = rowCount = 0;
			// An empty result still rebuilds with zero rows, which clears any grid left from an
			// earlier populate.
			rebuildGrid();
		}
	}

	void setItems(ArrayList items)
	{
		this.items = items;
	}
}
