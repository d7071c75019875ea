/*
 * Lets the user edit an ordered list of metric fields, shown as one row per field followed by a
 * reset row. Three lists and a title arrive as launch extras; lists travel through intents as
 * Integer ArrayLists under prefixed keys, encoded by MetricField.toValues and decoded by
 * MetricField.fromIds. The add menu, the long-click menu and the reset confirmation each change
 * statsItems in place, then call reloadTable to rebuild the MarkerTable model and rebuild the
 * grid, so the table callbacks read a model that matches the list. Back and up navigation both
 * send the list back in a result intent and finish the activity.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/** Edits an ordered list of stats items and hands the edited list back to the caller. */
public final class StatsItemListActivity extends BaseChartScreen
{
    /**
     * The list being edited and the one sent back by returnResult; it is null when the launch
     * intent lacks its extra.
     */
    private ArrayList statsItems;
    /**
     * Choices offered by the add dialog; a picked field is appended even if the list already holds
     * it.
     */
    private ArrayList chooseStatsItems;
    /**
     * Source list that the reset confirmation passes to MetricField.copyList together with
     * statsItems.
     */
    private ArrayList defaultStatsItems;

    /**
     * Null until reloadTable first runs in updateLaunchState; every table callback dereferences
     * it, so that build has to come first.
     */
    private MarkerTable dataSource;

    /** Returns list of stats items when closing activity. */
    private void returnResult()
    {
        ResultWriter writer = new ResultWriter();
        writer.setStatsItems(statsItems);
        // The result intent holds the fields as ids under the prefixed key "statsItemArrayList",
        // which ResultWriter.getStatsItems decodes.
        setResult(Activity.RESULT_OK, writer.getIntent());
        finish();
    }

    /** Rebuilds the table model: one row per stats item (kind 0), then the reset button (kind 1). */
    private void reloadTable()
    {
        dataSource = MarkerTable.create();
        // Example: three stats items give one marker holding three kind-0 keys, then a second
        // marker holding the localized reset label as kind 1.
        dataSource.initMarker(0);

        for (int i = 0, n = AppUtils.countItems(statsItems); i < n; ++i)
            dataSource.addKey(0);

        dataSource.addMarker();
        dataSource.addValue(1, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    @Override
    int getCellKind(int rowIndex, int columnIndex)
    {
        // The kind tells item cells (0) apart from the reset cell (1).
        return dataSource.indexOfPair(rowIndex, columnIndex);
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);

        // A missing extra makes the matching getter return null, so a field stays null rather than
        // becoming an empty list.
        IntentReader reader = new IntentReader(getIntent());
        statsItems = reader.getStatsItems();
        chooseStatsItems = reader.getChooseStatsItems();
        defaultStatsItems = reader.getDefaultStatsItems();
        setTitle(reader.getTitle());
    }

    @Override
    void navigateUp()
    {
        // Up navigation hands back the same result as the back button.
        returnResult();
    }

    @Override
    public void onBackPressed()
    {
        // The result goes first: the base back handling finishes the activity, and a result set
        // after finish never reaches the caller.
        returnResult();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuAdd = menu.add(AppUtils.localize("Add"));
        menuAdd.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconColor));
        menuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                CategoryPickerDialog dialog = new CategoryPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                // The dialog offers only chooseStatsItems.
                dialog.setItems(chooseStatsItems);
                dialog.setSubtitle("StatsItemListActivity");
                dialog.setSelectListener(new CategoryPickerDialog.SelectListener()
                {
                    @Override
                    void onSelected(MetricField pickedItem)
                    {
                        // The picked field goes to the end of the list.
                        statsItems.add(pickedItem);
                        reloadTable();
                        // The grid is rebuilt only after reloadTable, so it reads the model that
                        // includes the new field.
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                dialog.show();
                return true;
            }
        });
        return true;
    }

    @Override
    void updateLaunchState()
    {
        super.updateLaunchState();
        // This is the first place the model is built.
        reloadTable();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int rowIndex, int columnIndex, TableViewCell cell)
    {
        final int kind = dataSource.indexOfPair(rowIndex, columnIndex);

        if (cell == null)
        {
            // Only a newly created cell is configured here: item cells get no selection highlight,
            // while the reset cell and any other kind get Blue.
            switch (kind)
            {
                case 0 :
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
                case 1 :
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
                default :
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
        }

        switch (kind)
        {
            case 0 :
                // The field's position in statsItems is taken from columnIndex, matching the order
                // in which reloadTable added one key per item.
                MetricField field = (MetricField)(statsItems.get(columnIndex));
                cell.setText(AppUtils.toDisplayText(field));
                break;
            case 1 :
                String text = (String)dataSource.getValueByPair(rowIndex, columnIndex);
                cell.setText(text);
                // The reset label is centred; item text keeps the default gravity.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        return cell;
    }

    @Override
    void onCellSelected(int rowIndex, int columnIndex, TableViewCell cell)
    {
        final int kind = dataSource.indexOfPair(rowIndex, columnIndex);
        // Only the reset cell reacts to a tap; item cells ignore it.
        switch (kind)
        {
            case 1 :
                FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setNegativeButton(AppUtils.localize("Cancel"));
                dialog.setPositiveButton(AppUtils.localize("OK"));
                dialog.setListener(new FadingAlertDialog.DialogListener()
                {
                    @Override
                    void onPositive()
                    {
                        // Runs only on OK; Cancel has no handler, so the list stays as it was.
                        MetricField.copyList(defaultStatsItems, statsItems);
                        reloadTable();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    boolean onCellLongClicked(int rowIndex, int columnIndex, TableViewCell cell)
    {
        final int kind = dataSource.indexOfPair(rowIndex, columnIndex);
        boolean result = false;

        switch (kind)
        {
            case 0 :
                PopupMenuWrapper dialog = new PopupMenuWrapper(getThisContext(), cell);
                final int itemCount = statsItems.size();
                // Example: with three items, index 0 offers only Move Down, index 2 only Move Up,
                // and index 1 both; a single item offers only Delete and Cancel.
                if (itemCount > 1 && columnIndex > 0)
                    dialog.addItem(0, AppUtils.localize("MoveUp"));
                if (itemCount > 1 && columnIndex < (itemCount - 1))
                    dialog.addItem(1, AppUtils.localize("MoveDown"));
                dialog.addItem(2, AppUtils.localize("Delete"));
                // No branch handles id 3, so choosing Cancel changes nothing, though the table is
                // still reloaded and rebuilt.
                dialog.addEntry(3, AppUtils.localize("Cancel"));
                dialog.setListener(new PopupMenuWrapper.ItemClickListener()
                {
                    @Override
                    void onItemSelected(PopupMenuWrapper dialog, int itemIndex)
                    {
                        // The field is read before any removal so that a move can insert it again.
                        MetricField movedField = (MetricField)(statsItems.get(columnIndex));

                        if (itemIndex == 0)
                        {
                            // Remove, then insert one position earlier: moving index 2 of [A, B,
                            // C] gives [A, C, B]; the item is only offered when columnIndex > 0,
                            // so columnIndex - 1 is never negative.
                            statsItems.remove(columnIndex);
                            statsItems.add(columnIndex - 1, movedField);
                        }
                        else if (itemIndex == 2)
                        {
                            statsItems.remove(columnIndex);
                        }
                        else if (itemIndex == 1)
                        {
                            // After the removal the list is one shorter, and columnIndex + 1 is
                            // still a valid insert position because Move Down appears only when
                            // columnIndex < itemCount - 1; moving index 0 of [A, B, C] gives [B,
                            // A, C].
                            statsItems.remove(columnIndex);
                            statsItems.add(columnIndex + 1, movedField);
                        }
                        reloadTable();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                dialog.show();
                // Only item cells consume the long click; every other kind returns false.
                result = true;
                break;
        }

        return result;
    }

    @Override
    int getRowCount()
    {
        // Row count, row heights and column count all come from dataSource, so they follow the
        // last reloadTable.
        return dataSource.maxOrder();
    }

    @Override
    int getRowHeight(int rowIndex)
    {
        return dataSource.countMatching(rowIndex);
    }

    @Override
    int getColumnCount()
    {
        return dataSource.size();
    }

    /** Reads and writes the launch extras of this activity. */
    static final class IntentReader extends MeterActivity.ActivityIntent
    {
        /**
         * Builds an intent that targets this activity, for the caller to fill with the setters
         * before launching.
         */
        IntentReader()
        {
            super(StatsItemListActivity.class);
        }

        private ArrayList readList(String key)
        {
            ArrayList result = null;
            // Keys pass through prefixKey, so readers and writers have to use the same bare key
            // names.
            ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra(prefixKey(key));
            if (ids != null)
                result = MetricField.fromIds(ids);
            return result;
        }

        private void writeList(ArrayList list, String key)
        {
            // Only ids are stored, so each field has to survive MetricField.toValues here and
            // MetricField.fromIds on the reading side.
            ArrayList<Integer> ids = MetricField.toValues(list);
            getIntent().putIntegerArrayListExtra(prefixKey(key), ids);
        }

        ArrayList getChooseStatsItems()
        {
            return readList("chooseStatsItemArrayList");
        }

        ArrayList getDefaultStatsItems()
        {
            return readList("defaultStatsItemArrayList");
        }

        ArrayList getStatsItems()
        {
            return readList("statsItemArrayList");
        }

        String getTitle()
        {
            return getIntent().getStringExtra(prefixKey("title"));
        }

        void setChooseStatsItems(ArrayList list)
        {
            writeList(list, "chooseStatsItemArrayList");
        }

        void setDefaultStatsItems(ArrayList list)
        {
            writeList(list, "defaultStatsItemArrayList");
        }

        void setStatsItems(ArrayList list)
        {
            writeList(list, "statsItemArrayList");
        }

        void setTitle(String text)
        {
            getIntent().putExtra(prefixKey("title"), text);
        }

        /**
         * Wraps the intent that launched the activity so the getters can read its extras.
         */
        IntentReader(Intent intent)
        {
            super(intent);
        }
    }

    /** Carries the edited stats item list back to the caller. */
    static final class ResultWriter extends MeterActivity.IntentBase
    {
        ResultWriter()
        {
            super();
        }

        ArrayList getStatsItems()
        {
            ArrayList result = null;
            // Mirrors setStatsItems: the caller uses it on the returned intent and gets null if
            // the key is absent.
            ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra(prefixKey("statsItemArrayList"));
            if (ids != null)
                result = MetricField.fromIds(ids);
            return result;
        }

        void setStatsItems(ArrayList list)
        {
            ArrayList<Integer> ids = MetricField.toValues(list);
            getIntent().putIntegerArrayListExtra(prefixKey("statsItemArrayList"), ids);
        }

        /**
         * Wraps the result intent that the caller receives, so getStatsItems can decode it.
         */
        ResultWriter(Intent intent)
        {
            super(intent);
        }
    }
}
