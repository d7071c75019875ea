/*
 * Lists the stored paths, in PathStore's sorted order, as rows showing a name and a detail label,
 * with a checkmark on the chosen path in select mode. onCreate reads the options from
 * PathsArguments. In select mode, a tap moves the checkmark and records the choice in the result
 * builder. It may then sync a run, save a default or set a route's official run, and finally
 * finishes a modal host with that result. Outside select mode a tap opens the path for editing,
 * and canMove pops up an edit and delete menu. Row numbers index directly into
 * PathStore.getSortedPaths(), which is fetched again on each use.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public final class PathsListFragment extends GridPaneFragment
{
  private boolean selectPathMode, setAsDefault, setAsOfficialForRoute;
  /**
   * selectedPathId is -1 when no path is chosen, which skips the scroll in markResumed;
   * routeForRunId and officialForRouteId are acted on only when the stores recognise them.
   */
  private int routeForRunId, selectedPathId, officialForRouteId;
  private PathsActivity.PathFragmentArgsBuilder resultIntent;

  /**
   * Typed accessors over the fragment's argument Bundle; keys pass through key(), and the int
   * getters for the selected path and for the run default to -1 when absent.
   */
  static final class PathsArguments extends LifecycleFragment.ModalArguments
  {
    void setSelectPath(final boolean selectPath)
    {
      arguments.putBoolean(key("selectPath"), selectPath);
    }

    boolean getSelectPath()
    {
      return arguments.getBoolean(key("selectPath"));
    }

    void setSelectedPathId(final int selectedPathId)
    {
      arguments.putInt(key("selectedPathID"), selectedPathId);
    }

    int getSelectedPathId()
    {
      return arguments.getInt(key("selectedPathID"), -1);
    }

    void setSetRouteForRunId(final int setRouteForRunId)
    {
      arguments.putInt(key("setRouteForRunID"), setRouteForRunId);
    }

    int getSetRouteForRunId()
    {
      return arguments.getInt(key("setRouteForRunID"), -1);
    }

    void setSetSelectedPath(final boolean setSelectedPath)
    {
      arguments.putBoolean(key("setSelectedPath"), setSelectedPath);
    }

    boolean getSetSelectedPath()
    {
      return arguments.getBoolean("setSelectedPath");
    }

    void setSetDefaultPath(final boolean setDefaultPath)
    {
      arguments.putBoolean(key("setDefaultPath"), setDefaultPath);
    }

    boolean getSetDefaultPath()
    {
      return arguments.getBoolean(key("setDefaultPath"));
    }

    void setSetOfficialForRouteId(final int setOfficialForRouteId)
    {
      arguments.putInt(key("setOfficialForRouteID"), setOfficialForRouteId);
    }

    /**
     * With no value stored this returns 0, the Bundle default, which saveSelectionAndFinish then
     * tests with RouteStore.isRouteId.
     */
    int getSetOfficialForRouteId()
    {
      return arguments.getInt(key("setOfficialForRouteID"));
    }

    PathsArguments() { }

    PathsArguments(final Bundle arguments)
    {
      super(arguments);
    }
  }

  private void configureRow(final TableViewCell itemView, final int section, final int row)
  {
    // The row must be within the sorted list's current size.
    final var store = (PathStore)PathStore.getSortedPaths().get(row);
    itemView.setText(store.getName());
    itemView.setDetailText(store.formatLabel());
    // The checkmark is drawn only in select mode and only on the row whose run id equals
    // selectedPathId.
    if (selectPathMode && (store.getRunId() == selectedPathId))
      itemView.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
    else
      itemView.setAccessoryType(TableViewCell.AccessoryType.None);
  }

  private void finishWithResult()
  {
    // A non-modal host is left open and no result is set.
    if (isModal())
    {
      final var activity = getActivity();
      if (activity != null)
      {
        activity.setResult(Activity.RESULT_OK, resultIntent.getIntent());
        activity.finish();
      }
    }
  }

  private void saveSelectionAndFinish()
  {
    if (setAsDefault)
      PathStore.setSelectedPath(selectedPathId);

    // Only an id that RouteStore recognises gets the chosen path as its official run; the 0
    // default from the arguments goes through the same check.
    if (RouteStore.isRouteId(officialForRouteId))
      RouteStore.setOfficialRunId(selectedPathId, officialForRouteId);

    finishWithResult();
  }

  @Override
  void markResumed()
  {
    super.markResumed();

    // Nothing is chosen, so there is no row to scroll to.
    if (selectedPathId == -1)
      return;

    final var runs = PathStore.getSortedPaths();
    int selectedRow = -1;
    // A linear search finds the chosen path's row; if the path is no longer listed, selectedRow
    // stays -1 and no scroll happens.
    for (int runIndex = 0; runIndex < runs.size(); runIndex++)
    {
      if (((PathStore)runs.get(runIndex)).getRunId() == selectedPathId)
      {
        selectedRow = runIndex;
        break;
      }
    }

    if (selectedRow >= 0)
      getGridView().scrollToRow(0, selectedRow, true);
  }

  @Override
  void updateCreatedState()
  {
    super.updateCreatedState();
    TableView.rebuildIfPresent(getGridView());
  }

  @Override
  int getColumnCount() { return 1; }

  @Override
  int getRowCount() { return 1; }

  @Override
  int getColumnWidth(final int column) { return PathStore.getPathCount(); }

  @Override
  int getItemSpan(final int section, final int row) { return 0; }

  @Override
  TableViewCell adjustItem(final int section, final int row, TableViewCell itemView)
  {
    // A cell passed in by the grid is reused; a new cell gets the subtitle style once, and every
    // cell is then refilled by configureRow.
    if (itemView == null)
    {
      itemView = new TableViewCell(getContext());
      itemView.setStyle(TableViewCell.CellStyle.Subtitle);
    }
    configureRow(itemView, section, row);
    return itemView;
  }

  @Override
  void applyItem(final int section, final int row, final TableViewCell itemView)
  {
    final var pathStores = PathStore.getSortedPaths();
    final var store = (PathStore)pathStores.get(row);
    if (selectPathMode)
    {
      // The old id is kept so that the previously checked row can be redrawn without its checkmark
      // after selectedPathId changes.
      final var previousPathId = selectedPathId;
      selectedPathId = store.getRunId();

      // update the accessory on the row item that was selected
      configureRow(itemView, section, row);

      // update the accessory on the row item that was previously selected
      for (int runIndex = 0; runIndex < pathStores.size(); runIndex++)
      {
        if (((PathStore)pathStores.get(runIndex)).getRunId() != previousPathId)
          continue;
        // A row whose cell isn't found is skipped; adjustItem configures it again when it next
        // fills that row's cell.
        final var previousItemView = TableView.findCellIn(getGridView(), 0, runIndex);
        if (previousItemView != null)
          configureRow(previousItemView, 0, runIndex);
      }

      resultIntent.setSelectedPathId(selectedPathId);
      // When routeForRunId names a stored run, that run is synced and a RunUpdateRunNotification
      // carrying its id is published.
      if (ActivityStore.hasRun(routeForRunId))
      {
        ActivityStore.syncRun(0, routeForRunId);
        NotificationCenter.publish("RunUpdateRunNotification", routeForRunId);
      }

      if (setAsOfficialForRoute)
        PathStore.saveDefaultPath(selectedPathId);

      // saveSelectionAndFinish ends the flow, so a tap in select mode always closes a modal host
      // after these updates.
      saveSelectionAndFinish();
    }
    else
    {
      // Editing opens on a one-element run list starting at index 0, the same intent that the Edit
      // menu item builds.
      final ArrayList<Integer> pathIds = new ArrayList<>();
      pathIds.add(store.getRunId());

      final var intent = new RunInfoActivity.RunInfoIntent();
      intent.setRunIndex(0);
      intent.setRunIds(pathIds);
      intent.setEditing(true);
      intent.start(getContext());
    }
  }

  @Override
  boolean canMove(final int section, final int row, final TableViewCell itemView)
  {
    // Shows the action menu and always returns true; the items act on the row when chosen, not
    // when the menu opens.
    final var sheet = new PopupMenuWrapper(getContext(), itemView);
    sheet.addItem(0x0, AppUtils.getString("Edit"));
    sheet.addItem(0x1, AppUtils.getString("DeleteRunButton"));
    sheet.addEntry(0x2, AppUtils.getString("Cancel"));
    sheet.setListener(new PopupMenuWrapper.ItemClickListener()
    {
      @Override
      void onItemSelected(final PopupMenuWrapper sheet, final int id)
      {
        // Edit opens the same editor as a tap outside select mode.
        if (id == 0x0)
        {
          final var pathStores = PathStore.getSortedPaths();
          final var store = (PathStore)pathStores.get(row);
          final ArrayList<Integer> pathIds = new ArrayList<>();
          pathIds.add(store.getRunId());

          final var intent = new RunInfoActivity.RunInfoIntent();
          intent.setRunIndex(0);
          intent.setRunIds(pathIds);
          intent.setEditing(true);
          intent.start(getContext());
        }

        else if (id == 0x1)
        {
          final var pathStores = PathStore.getSortedPaths();
          // Delete fetches the list again and checks that the row is still in range, since paths
          // can change while the menu is open; the run is deleted from the store and then its row
          // is removed from the grid.
          if (row < AppUtils.sizeOf(pathStores))
          {
            final var store = (PathStore)pathStores.get(row);
            ActivityStore.deleteRun(store.getRunId(), "pathsFragment");
            getGridView().removeRow(section, row);
          }
        }
      }
    });
    sheet.show();
    return true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Arguments are read once here; setAsDefault and setAsOfficialForRoute come from the
    // setSelectedPath and setDefaultPath arguments respectively.
    final var args = new PathsArguments(getArguments());
    selectPathMode = args.getSelectPath();
    selectedPathId = args.getSelectedPathId();
    setAsDefault = args.getSetSelectedPath();
    setAsOfficialForRoute = args.getSetDefaultPath();
    routeForRunId = args.getSetRouteForRunId();
    officialForRouteId = args.getSetOfficialForRouteId();
    // Each fragment gets a fresh result builder; only applyItem fills it, with the selected path
    // id.
    resultIntent = new PathsActivity.PathFragmentArgsBuilder();

    setHasOptionsMenu(true);
  }
}
