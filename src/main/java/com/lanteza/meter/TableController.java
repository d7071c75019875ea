/*
 * Serves as the base for screens built on a TableView, answering the view's delegate callbacks
 * with overridable methods. The constructor creates the table and routes every delegate call to
 * one of these methods; subclasses must supply getTotalRowCount, getSectionCount, getRowHeight and
 * cellForRow. The context is held weakly, and release drops it along with the table.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

abstract class TableController
{
   TableController(Context context)
   {
      contextRef = new WeakReference<>(context);

      // Create table view
      table = new TableView(context);
      // Each delegate call goes to the method it names here: the section count comes from
      // getTotalRowCount, the view type count from getSectionCount, the row view type from
      // getRowHeight, hidden sections from isSectionHeaderVisible, clicks to willDisplayCell and
      // long clicks to canEditRow. An override must return what its delegate call needs.
      table.setDelegate(new TableView.TableDelegate()
      {
         @Override int numberOfSections() { return getTotalRowCount(); }
         @Override int customViewTypeCount() { return getSectionCount(); }
         @Override int rowViewType(int section, int row) { return getRowHeight(section, row); }
         @Override int numberOfRows(int section) { return getRowCount(section); }
         @Override boolean isSectionHidden(int section) { return isSectionHeaderVisible(section); }
         @Override String headerText(int section) { return getHeaderTitle(section); }
         @Override String footerText(int section) { return getFooterTitle(section); }
         @Override View headerView(int section) { return getHeaderView(section); }
         @Override View footerView(int section) { return getFooterView(section); }
         @Override void onRowClick(int section, int row, TableViewCell cell) { willDisplayCell(section, row, cell); }
         @Override boolean canSelectRow(int section, int row) { return TableController.this.canSelectRow(section, row); }
         @Override boolean onRowLongClick(int section, int row, TableViewCell cell) { return canEditRow(section, row, cell); }
         @Override TableViewCell cellAt(int section, int row, TableViewCell cell) { return cellForRow(section, row, cell); }
      });
   }

   //--- Virtual methods
   abstract int getTotalRowCount();
   abstract int getSectionCount();
   /**
    * Row counts pass through getRowCount, getItemCount and getValueAt, ending at 0; a subclass
    * that overrides only getValueAt still gets its counts to the table.
    */
   int getRowCount(final int section) { return getItemCount(section); }
   // Subclasses give the rows of a section under these names as well.
   int getItemCount(final int section) { return getValueAt(section); }
   int getValueAt(final int section) { return 0; }
   abstract int getRowHeight(final int section, final int row);
   boolean isSectionHeaderVisible(final int section) { return false; }
   View getHeaderView(final int section) { return null; }
   View getFooterView(final int section) { return null; }
   String getHeaderTitle(final int section) { return null; }
   String getFooterTitle(final int section) { return null; }

   void onEnter() {}
   void onExit() {}
   void onStart() {}
   void onStop() {}

   void release()
   {
      // After release, getContext and getView return null; a second call skips the table step
      // because table is already null.
      contextRef = null;

      if (table != null)
      {
         table.clearData();
         table = null;
      }
   }

   View getView() { return table; }
   View getContentView() { return getView(); }

   // The hosting fragments call the lifecycle hooks under these names as well: onEnter when the
   // fragment starts (or, through onResume, resumes without a start hook), onStart when it
   // resumes, onStop when it pauses, onExit when it stops.
   void start() { onEnter(); }
   void stopUpdates() { onEnter(); }
   void resume() { onStart(); }
   void onResume() { onEnter(); }
   void pauseUpdates() { onStart(); }
   void pause() { onStop(); }
   void onPause() { onStop(); }
   void resumeUpdates() { onStop(); }
   void stop() { onExit(); }
   /**
    * Destroying the view releases the table and the context, so getView returns null afterwards.
    */
   void onDestroyView() { release(); }
   TableView getTable() { return table; }

   // Row interaction hooks
   abstract TableViewCell cellForRow(int section, int row, TableViewCell result);
   void willDisplayCell(int section, int row, final TableViewCell cell) {}
   boolean canSelectRow(int section, int row) { return true; }
   boolean canEditRow(int section, int row, final TableViewCell cell) { return false; }

   /**
    * Returns null after release or once the context has been garbage-collected.
    */
   Context getContext() { return contextRef != null ? (Context) contextRef.get() : null; }

   /**
    * A raw WeakReference, hence the cast in getContext.
    */
   private WeakReference contextRef;
   private TableView table;
}
