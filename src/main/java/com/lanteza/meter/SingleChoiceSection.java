/*
 * Shows one table section listing OptionList entries, with a checkmark on the row whose id equals
 * the selector's selected value. A row position maps to an item id through the helper, and the
 * selector supplies the selection, colors and icons. willDisplayCell moves the checkmark to the
 * given cell and passes that row's id to selector.select. onEnter rebuilds the table and scrolls
 * to the checked row.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;

final class SingleChoiceSection extends TableController {

    /**
     * Supplies the current selection, per-item colors and icons, and receives a newly chosen id.
     */
    static abstract class Selector {

        abstract void select(int selectable_id);

        abstract Integer getSelectedValue();

        abstract Integer getColor(int item_id);

        abstract Drawable getIcon(int item_id);
    }

    // Instance fields

    private OptionList helper = OptionList.create();
    private Selector selector;

    // Constructors

    SingleChoiceSection(Context context) {
        super(context);
    }

    // Methods

    private int getCheckedIndex() {
        // Stays -1 when there is no selector or no selected value. Otherwise it is the helper's
        // position for the selected id.
        int section = -1;

        if (this.selector != null) {
            final Integer item_id = this.selector.getSelectedValue();

            if (item_id != null) {
                section = this.helper.orderOf(item_id);
            }
        }

        return section;
    }

    @Override
    TableViewCell cellForRow(int section, int row, TableViewCell cell) {
        final Context context = this.getContext();

        // A cell passed in is reused. With no cell and no context, null is returned.
        if (cell == null && context != null) {
            cell = new TableViewCell(context);
        }

        if (cell != null) {
            final int item_id = this.helper.idAt(row);

            Integer color = null;
            Drawable image = null;
            boolean checked = false;

            cell.setText(this.helper.textAt(row));

            if (this.selector != null) {
                final Integer value = this.selector.getSelectedValue();

                // The null check comes first so unboxing a missing value cannot throw.
                checked = value != null && this.helper.idAt(row) == value;
                color = this.selector.getColor(item_id);
                image = this.selector.getIcon(item_id);
            }

            cell.setAccessoryType(checked ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);

            // Color and image are applied only when non-null, so a reused cell keeps whatever was
            // set on it before.
            if (color != null) {
                cell.setTextColor(color);
            }

            if (image != null) {
                cell.setImage(image);
            }
        }

        return cell;
    }

    @Override
    void willDisplayCell(int section, int row, TableViewCell cell) {

        // Reset the existing checked item accessory type

        if (this.getCheckedIndex() >= 0) {
            // Looked up before selector.select runs, so the index still points at the previous
            // selection.
            final TableViewCell view = TableView.findCellIn(this.getTable(), 0, this.getCheckedIndex());

            if (view != null) {
                view.setAccessoryType(TableViewCell.AccessoryType.None);
            }
        }

        // Select the new cell item

        cell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);

        if (this.selector != null) {
            // The selector is updated last, so later getCheckedIndex calls return this row.
            this.selector.select(this.helper.idAt(row));
        }
    }

    @Override
    int getSectionCount() {
        return 1;
    }

    @Override
    int getTotalRowCount() {
        return 1;
    }

    @Override
    int getRowCount(int section) {
        return this.helper.size();
    }

    @Override
    int getRowHeight(int section, int row) {
        return 0;
    }

    @Override
    void onEnter() {
        TableView.rebuildIfPresent(this.getTable());

        int index = this.getCheckedIndex();

        if (index >= 0) {
            // Scrolls only when some row is checked.
            this.getTable().scrollToRow(0, index, true);
        }
    }

    @Override
    void release() {
        this.selector = null;
        // After release the helper is null, so setItemText must be called before it.
        this.helper = null;
        super.release();
    }

    void setItemText(int item_id, CharSequence text) {
        this.helper.addText(item_id, text);
    }

    void setSelector(Selector selector) {
        this.selector = selector;
    }
}
