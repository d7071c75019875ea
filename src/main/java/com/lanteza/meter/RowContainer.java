/*
 * Shows a vertical list of label and value rows. Each addRow builds a RowItem with two themed text
 * views and returns a Row handle whose value view callers can update later. The host context is
 * held through a weak reference, and each row copies the text size and compact setting in force
 * when it is made.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class RowContainer extends LinearLayout
{
    private static final int rowPadding = AppUtils.dpToPx(4.0f);
    private float textSize;
    private boolean compact;
    private WeakReference contextRef;

    RowContainer(Context context)
    {
        super(context);

        initView(context);
    }

    private Context getHostContext()
    {
        // Null when no reference was set or the context has been collected; addRow then adds
        // nothing.
        return (contextRef != null? (Context)contextRef.get(): null);
    }

    private void initView(Context context)
    {
        contextRef = new WeakReference<>(context);

        setOrientation(LinearLayout.VERTICAL);
    }

    Row addRow(String label, String value)
    {
        Row row = null;
        Context context = getHostContext();
        if (context != null) {
            // Text size and compact mode are copied now, so setCompact changes only rows added
            // afterwards.
            RowItem rowLayout = new RowItem(context);

            rowLayout.setTextSize(textSize);
            rowLayout.setCompact(compact);

            addView(rowLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            ThemedTextView labelText = new ThemedTextView(context);

            rowLayout.setLabelView(labelText);

            labelText.setText(label);

            ThemedTextView valueText = new ThemedTextView(context);

            rowLayout.setValueView(valueText);

            valueText.setText(value);

            row = new Row(labelText, valueText);
        }
        // Null when the context is gone, so callers must check it before using the handle.
        return row;
    }

    void addRows(ArrayList labelList, ArrayList valueList)
    {
        // Pairs entries by index up to the shorter list: 3 labels and 2 values give 2 rows, and
        // the third label is dropped. The Row handles are discarded.
        int count = Math.min(labelList.size(), valueList.size());

        for (int index = 0; index < count; index++)
        {
            String label = (String)labelList.get(index);
            String value = (String)valueList.get(index);

            addRow(label, value);
        }
    }

    void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    void clearRows()
    {
        removeAllViews();
    }

    static final class Row
    {
        private final ThemedTextView labelView;
        private final ThemedTextView valueView;

        Row(ThemedTextView label, ThemedTextView value)
        {
            labelView = label;
            valueView = value;
        }

        ThemedTextView getValueView()
        {
            return valueView;
        }
    }
}
