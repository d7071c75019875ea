/*
 * Shows a count as a badge in a table cell's accessory area, with a label drawn over a stretched
 * background image. setTotalCellCount builds the badge views and sets the label text, and does
 * nothing while the cell has no context.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class TotalCountCell extends TableViewCell {
    /**
     * Label and badge are kept between calls so that a later count can reuse them.
     */
    private ThemedTextView countLabel;
    private FrameLayout countBadge;

    TotalCountCell(Context context) {
        super(context);
    }

    void setTotalCellCount(int count) {
        Context context = getCellContext();
        if (context != null) {
            String text = Integer.toString(count);
            // Builds the badge the first time, when no label exists yet, and whenever this check
            // passes; the FrameLayout stacks the image first and the label on top of it.
            if (countLabel == null || text != countLabel.getText()) {
                countBadge = new SafeFrameLayout(context);
                ImageView image = new ImageView(context);
                image.setImageDrawable(AppUtils.loadDrawable("total_background"));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // The image fills the whole badge.
                image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                countBadge.addView(image);
                countLabel = new ThemedTextView(context);
                countLabel.setTextColor(ColorRes.totalCountText);
                ThemedTextView view = countLabel;
                TableViewCell.CellStyle style = TableViewCell.CellStyle.Default;
                view.setStyle(TableViewCell.titleFont(style));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Left and right margins of 10 and 8 are converted with toPixels, keeping the text
                // off the badge edges.
                params.setMargins(AppUtils.toPixels(10.0F), 0, AppUtils.toPixels(8.0F), 0);
                params.gravity = 13;
                countLabel.setLayoutParams(params);
                countBadge.addView(countLabel);
            }

            // Text and accessory view are set on every call, whether or not the badge was rebuilt.
            countLabel.setText(text);
            setAccessoryView(countBadge);
        }
    }
}
