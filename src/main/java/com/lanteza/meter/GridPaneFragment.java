/*
 * Adapts a TableView to a set of abstract and overridable hooks by installing a delegate that
 * forwards each TableView callback to one hook. The hook names do not match the callbacks, so go
 * by the mapping in onCreateView: sections come from getRowCount, rows per section from
 * getColumnWidth(section), view types from getItemSpan, the view type count from getColumnCount,
 * hidden sections from isHeaderRow, header and footer text from getLabel and getSectionTitle, a
 * long click from canMove, and a click from applyItem. The table exists only between onCreateView
 * and onDestroyView.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class GridPaneFragment extends LifecycleFragment
{
	/**
	 * Null before onCreateView and again after onDestroyView, so getGridView returns null outside
	 * the view lifecycle.
	 */
	private TableView gridView;

	TableView getGridView()
	{
		return gridView;
	}

	abstract int getColumnWidth(int position);
	abstract int getColumnCount();
	abstract int getRowCount();
	/**
	 * Every section is visible by default, since this result feeds isSectionHidden.
	 */
	boolean isHeaderRow(int section)
	{
		return false;
	}
	String getSectionTitle(int position)
	{
		return null;
	}
	String getLabel(int position)
	{
		return null;
	}
	View getHeaderView(int position)
	{return null;}
	View getFooterView(int position)
	{return null;}
	/**
	 * Every row can be selected by default.
	 */
	boolean allowSelection(int section, int position)
	{
		return true;
	}
	abstract TableViewCell adjustItem(int section, int position, TableViewCell item);
	/**
	 * A long click is reported as unhandled by default, because this result is what onRowLongClick
	 * returns.
	 */
	boolean canMove(int section, int position, TableViewCell item)
	{
		return false;
	}
	abstract int getItemSpan(int section, int position);
	abstract void applyItem(int section, int position, TableViewCell item);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		gridView = new TableView(requireContext());
		gridView.setDelegate(new TableView.TableDelegate()
		{
			@Override
			boolean canSelectRow(int section, int position)
			{
				return allowSelection(section, position);
			}

			@Override
			TableViewCell cellAt(int section, int position, TableViewCell item)
			{
				return adjustItem(section, position, item);
			}

			@Override
			void onRowClick(int section, int position, TableViewCell item)
			{
				applyItem(section, position, item);
			}

			@Override
			boolean onRowLongClick(int section, int position, TableViewCell item)
			{
				return canMove(section, position, item);
			}

			@Override
			int rowViewType(int section, int position)
			{
				return getItemSpan(section, position);
			}

			@Override
			int customViewTypeCount()
			{
				return getColumnCount();
			}

			@Override
			int numberOfSections()
			{
				return getRowCount();
			}

			@Override
			int numberOfRows(int section)
			{
				// The row count of a section comes from getColumnWidth, with the section index
				// passed as its argument.
				return getColumnWidth(section);
			}

			@Override
			boolean isSectionHidden(int section)
			{
				return isHeaderRow(section);
			}

			@Override
			String headerText(int section)
			{
				return getLabel(section);
			}

			@Override
			String footerText(int section)
			{
				return getSectionTitle(section);
			}

			@Override
			View headerView(int section)
			{
				return getHeaderView(section);
			}

			@Override
			View footerView(int section)
			{
				return getFooterView(section);
			}
		});
		return gridView;
	}

	@Override
	public void onDestroyView()
	{
		// The table data is cleared and the field dropped before super.onDestroyView so the
		// fragment keeps no reference to the destroyed view.
		if (gridView != null)
		{
			gridView.clearData();
			gridView = null;
		}
		super.onDestroyView();
	}
}
