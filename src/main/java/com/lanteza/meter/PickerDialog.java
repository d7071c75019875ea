/*
 * A table cell in default style whose content is an ItemSummaryView; getSelected and setSelected
 * read and write that view's ActionEvent model.
 */
package com.lanteza.meter;

import android.content.Context;

final class PickerDialog extends TableViewCell
{
    private ItemSummaryView picker;

    PickerDialog(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        setStyle(TableViewCell.CellStyle.Default);
        picker = new ItemSummaryView(context);
        setContentView(picker);
    }

    ActionEvent getSelected()
    {
        return picker.getModel();
    }

    void setSelected(ActionEvent selected)
    {
        picker.setModel(selected);
    }
}
