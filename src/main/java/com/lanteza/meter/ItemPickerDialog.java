/*
 * Items are collected through addItem and addItems before show, which builds the list view over
 * them: it reads the listener's selected id once, hands a one-section delegate to a TableView,
 * scrolls to the selected row and sets the view inside a margined layout with a Cancel button.
 * Rows, checkmarks and taps all look items up by row position, and reset releases the listener and
 * the list view so the dialog keeps neither.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Dialog listing items by id and text, the listener's selected one checked. A tap reports the
 * item's id to the listener and closes the dialog; Cancel closes it with no report.
 */
class ItemPickerDialog extends FadingAlertDialog {
    private OptionList items;
    private ItemListener listener;
    private TableView listView;

    ItemPickerDialog(Context context) {
        super(context);
        // The list exists from construction, so items can be added before show builds any view.
        items = OptionList.create();
    }

    void addItem(int id, String text) {
        items.addText(id, text);
    }

    /**
     * Adds the entries of a prepared list, in its order.
     */
    void addItems(OptionList list) {
        for (int i = 0, count = list.size(); i < count; ++i) {
            items.addWithValue(list.idAt(i), list.valueAt(i));
        }
    }

    /**
     * Puts the items added so far in the order of their texts.
     */
    void clearItems() {
        items.refresh();
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    void reset() {
        listener = null;
        // The list view is null before the first show and after a reset, hence the check.
        if (listView != null) {
            listView.clearData();
            listView = null;
        }
        super.reset();
    }

    @Override
    public void show() {
        final Context context = getOwnerContext();
        // Without an owner context nothing is built and the dialog stays hidden.
        if (context == null) {
            return;
        }
        // The selected id is read once here and captured by the delegate, so checkmarks do not
        // follow later changes to the listener while the dialog is open.
        final Integer selected = listener != null ? listener.getSelectedIndex() : null;

        listView = new TableView(context);
        listView.setDelegate(new TableView.TableDelegate() {
            @Override
            int numberOfSections() {
                return 1;
            }

            @Override
            int numberOfRows(int section) {
                return items.size();
            }

            @Override
            int rowViewType(int section, int row) {
                return 0;
            }

            @Override
            int customViewTypeCount() {
                return 1;
            }

            @Override
            TableViewCell cellAt(int section, int row, TableViewCell cell) {
                // A passed-in cell is reused as it is, so text and accessory are set on every call
                // to clear what the cell showed for another row.
                if (cell == null) {
                    cell = new TableViewCell(context);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                }
                cell.setText(items.textAt(row));
                // This compares ids, not positions: with selected id 7, the row whose id is 7 is
                // checked wherever it sits in the list.
                boolean checked = selected != null && selected.intValue() == items.idAt(row);
                cell.setAccessoryType(checked ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
                return cell;
            }

            @Override
            void onRowClick(int section, int row, TableViewCell cell) {
                int id = items.idAt(row);
                // With no listener, set or left after reset, a tap only closes the dialog.
                if (listener != null) {
                    listener.onItemSelected(id);
                }
                dismiss();
            }
        });
        TableView.rebuildIfPresent(listView);
        // A negative order means the selected id is not among the items; then the list is not
        // scrolled.
        if (selected != null && items.orderOf(selected.intValue()) >= 0) {
            listView.scrollToRow(0, items.orderOf(selected.intValue()), false);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(AppUtils.dialogMargin, 0, AppUtils.dialogMargin, AppUtils.dialogBottomMargin);
        ContentLayout layout = new ContentLayout(context);
        layout.addView(listView, params);
        setView(layout);

        setNegativeButton(AppUtils.localize("Cancel"));
        super.show();
    }

    abstract static class ItemListener {
        abstract void onItemSelected(int id);

        /**
         * The id of the item to show checked, or null for none.
         */
        Integer getSelectedIndex() {
            // Null leaves every row unchecked and the list unscrolled.
            return null;
        }
    }
}
