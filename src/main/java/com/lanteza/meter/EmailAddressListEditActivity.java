/*
 * Lets the user edit one named list of email recipients, received as a name and a comma-separated
 * address string in the launching intent, and sends the edited pair back as the activity result.
 * ListEditIntentReader reads and writes the launching extras, and ListEditResultWriter builds the
 * result intent under the same prefixed keys. The addresses are kept in a list that always ends
 * with one blank entry, which appears as the row for typing a new recipient. rebuildModel turns
 * the list into the MarkerTable that the table callbacks read. Every edit, and every resume, calls
 * saveResult, so the result always matches the current list.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class EmailAddressListEditActivity extends BaseChartScreen {
    /**
     * Builds the intent returned to the caller; it holds no launch target, only the two extras.
     */
    static final class ListEditResultWriter extends MeterActivity.IntentBase {
        String getAddressList() { return getIntent().getStringExtra(prefixKey("addressList")); }

        void setAddressList(final String addressList) { getIntent().putExtra(prefixKey("addressList"), addressList); }
        void setName(final String name) { getIntent().putExtra(prefixKey("name"), name); }

        ListEditResultWriter() {}
        ListEditResultWriter(final Intent intent) {
            super(intent);
        }
    }

    /**
     * Reads the extras this screen was started with; the no-argument constructor builds a new
     * intent aimed at this activity for the caller.
     */
    static final class ListEditIntentReader extends MeterActivity.ActivityIntent {
        String getAddressList() { return getIntent().getStringExtra(prefixKey("addressList")); }
        String getName() { return getIntent().getStringExtra(prefixKey("name")); }

        void setAddressList(final String addressList) { getIntent().putExtra(prefixKey("addressList"), addressList); }
        void setName(final String name) { getIntent().putExtra(prefixKey("name"), name); }

        ListEditIntentReader() {
            super(EmailAddressListEditActivity.class);
        }

        ListEditIntentReader(Intent intent) { super(intent); }
        }

    /**
     * Rebuilt from listName and addresses whenever rows are added or removed; every table callback
     * reads row counts and cell kinds from it.
     */
    private MarkerTable tableModel;
    private String listName;
    /**
     * Address strings in display order, indexed by row within the recipients group; the last entry
     * is kept blank so it can act as the input row.
     */
    private ArrayList addresses;

    /**
     * With a name, group 0 has one row for the name and group 1 one row per address, blank row
     * included; without a name, only group 1 with its address rows is added.
     */
    private void rebuildModel() {
        tableModel = MarkerTable.create();
        if (listName != null) {
            tableModel.addMarkerFor(0, AppUtils.localized("RoutesRouteName"));
            tableModel.addValueNoData(0);
            tableModel.addMarkerFor(1, AppUtils.localized("EmailUpdatesRecipients"));
            for (int r = 0; r < addresses.size(); r++) {
                tableModel.addValueNoData(1);
            }
        }
        else {
            tableModel.addMarkerAt(1);
            for (int r = 0; r < addresses.size(); r++) {
                tableModel.addValueNoData(1);
            }
        }
    }

    /**
     * Adds a blank entry only when the list is non-empty and its last entry has text, then
     * rebuilds the whole table. The return value lets callers skip their own refresh, since a full
     * rebuild already covers it. Example: ["a@x"] becomes ["a@x", ""] and returns true; ["a@x",
     * ""] is left alone and returns false.
     */
    private boolean appendEmptyRecipientIfNeeded() {
        if (!addresses.isEmpty() && AppUtils.isNotEmpty((String) addresses.get(addresses.size() - 1))) {
            addresses.add("");
            rebuildModel();

            TableView.rebuildIfPresent(getGridView());
            return true;
        }

        return false;
    }

    @Override
    int getRowCount() {
        return tableModel.maxOrder();
    }

    @Override
    int getRowHeight(final int row) {
        return tableModel.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return tableModel.size();
    }

    @Override
    String getSubtitle(int section) {
        return (String) tableModel.getMarkerValue(section);
    }

    @Override
    int getCellKind(int section, int row) {
        return tableModel.indexOfPair(section, row);
    }
    
    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);

        final ListEditIntentReader inMail = new ListEditIntentReader(getIntent());
        listName = inMail.getName();
        addresses = new ArrayList();
        // Each comma-separated piece is trimmed. "a, b" gives ["a", "b"] and then gains a blank
        // entry. An empty string splits to [""], whose last entry is already blank, so nothing is
        // added.
        final String[] initialAddresses = inMail.getAddressList().split(",");
        for (String address : initialAddresses) {
            address = AppUtils.trim(address);
            addresses.add(address);
        }
        // Same rule as appendEmptyRecipientIfNeeded, but the table is not rebuilt here; the model
        // is first built in updateLaunchState.
        if (!addresses.isEmpty() && AppUtils.isNotEmpty((String) addresses.get(addresses.size() - 1))) {
            addresses.add("");
        }

        setTitle(AppUtils.localized("EmailUpdatesRecipients"));
    }

    /**
     * The trailing blank entry is passed to join along with the real addresses.
     */
    private void saveResult() {
        final ListEditResultWriter outMail = new ListEditResultWriter();
        outMail.setAddressList(AppUtils.join(addresses, ","));
        outMail.setName(listName);
        setResult(RESULT_OK, outMail.getIntent());
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // Saving on every resume means the caller gets a result even if the user leaves without
        // changing anything.
        appendEmptyRecipientIfNeeded();
        saveResult();
    }

    @Override
    protected void onDestroy() {
        // Clearing addresses lets the recipient dialog callback see that the screen is gone and
        // drop late results.
        addresses = null;
        listName = null;
        tableModel = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        rebuildModel();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell cell) {
        final int cellKind = tableModel.indexOfPair(section, row);
        if (cell == null) {
            cell = new TableViewCell(getThisContext());

            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            cell.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        // Kind 0 is the name row and kind 1 an address row; row is used directly as the index into
        // addresses.
        switch (cellKind) {
            case 0: {
                cell.updateTitleColor();
                cell.setText(listName);
            }
            break;
            case 1: {
                final String address = (String) addresses.get(row);
                if (AppUtils.isNotEmpty(address)) {
                    cell.updateTitleColor();
                    cell.setText(address);
                } else {
                    // A blank entry shows a placeholder prompt in the secondary text colour
                    // instead of an empty line.
                    cell.setTextColor(ThemeColors.secondaryText);
                    cell.setText(AppUtils.localized("EmailUpdatesEnterRecipient"));
                }
            }
            break;
        }
        return cell;
    }

    @Override
    void onCellSelected(int section, final int row, final TableViewCell cell) {
        final int cellKind = tableModel.indexOfPair(section, row);
        switch (cellKind) {
            case 0: {
                final TextInputDialog editMailTitle = new TextInputDialog(getThisContext(), InputType.Title);
                editMailTitle.setTitle(tableModel.findText(section, row));
                editMailTitle.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String value) { return true; }

                    @Override
                    String getInitialText() { return listName; }

                    @Override
                    void onResult(final String value, final boolean confirmed) {
                        if (confirmed) {
                            listName = value;
                            // Only the name cell changes, so one cell refresh is enough.
                            TableView.refreshCellIn(getGridView(), section, row);
                            saveResult();
                        }
                        }
                });
                editMailTitle.show();
                }
            break;
            case 1: {
                final TextInputDialog editRecipient = new TextInputDialog(getThisContext(), InputType.EmailAddress);
                editRecipient.setTitle(tableModel.findText(section, row));
                editRecipient.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String value) { return true; }

                    @Override
                    String getInitialText() { return (String) addresses.get(row); }

                    @Override
                    void onResult(final String value, final boolean confirmed) {
                        // Skips the update when onDestroy has already cleared the list.
                        if (confirmed && addresses != null) {
                            addresses.set(row, value);

                            // Filling in the blank last row adds a new blank row and rebuilds
                            // everything; otherwise only this cell is redrawn.
                            if (!appendEmptyRecipientIfNeeded()) {
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                            saveResult();
                        }
                        }
                });
                editRecipient.show();
                }
            break;
        }
    }

    @Override
    boolean onCellLongClicked(final int section, final int row, final TableViewCell cell) {
        final int cellKind = tableModel.indexOfPair(section, row);
        if (cellKind == 1) { // Only recipient rows have a context menu, except the trailing empty one
            if (row < addresses.size() - 1) {
                final PopupMenuWrapper recipientMenu = new PopupMenuWrapper(getThisContext(), cell);
                // Menu ids: 3 moves up, 4 moves down, 5 deletes, 0 cancels.
                final int REMOVE = 5;
                // Real addresses number size - 1 because of the blank entry. With ["a", "b", "c",
                // ""], row 0 offers Move Down, row 2 offers Move Up, and row 1 offers both; Delete
                // is always offered. A lone address offers neither move.
                if (addresses.size() - 1 > 1 && row > 0) recipientMenu.addItem(3, AppUtils.localized("MoveUp"));
                if (addresses.size() - 1 > 1 && row < (addresses.size() - 1) - 1) recipientMenu.addItem(4, AppUtils.localized("MoveDown"));
                recipientMenu.addItem(REMOVE, AppUtils.localized("Delete"));
                recipientMenu.addEntry(0, AppUtils.localized("Cancel"));
                recipientMenu.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(final PopupMenuWrapper actionSheet, final int actionId) {
                        if (actionId == 3) {
                            final String prev = (String) addresses.get(row);
                            addresses.remove(row);
                            addresses.add(row - 1, prev);
                        } else if (actionId == REMOVE) {
                            addresses.remove(row);
                        } else if (actionId == 4) {
                            final String next = (String) addresses.get(row);
                            addresses.remove(row);
                            addresses.add(row + 1, next);
                        }

                        // The row count or order changed, so the whole table is rebuilt; choosing
                        // Cancel (id 0) changes nothing but still rebuilds and saves.
                        if (!appendEmptyRecipientIfNeeded()) {
                            rebuildModel();
                            TableView.rebuildIfPresent(getGridView());
                        }
                        saveResult();
                    }
                });
                recipientMenu.show();
                return true;
            }
        }

        return false;
    }
}
