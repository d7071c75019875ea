/*
 * Builds a horizontal list row with a square friend image on the left and, beside it, a vertical
 * stack of a RunRowView title over a ColorGridView detail grid. The constructor lays out all child
 * views once, and bind then fills them from an ActivityEntry each time the row shows an entry. The
 * initialized flag is set during construction and can be changed through setInitialized; it
 * decides whether bind also refills the detail grid.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class ActivityRowView extends LinearLayout
{
    private ImageView icon;
    private RunRowView titleView;
    private ColorGridView detailView;
    private boolean initialized;

    ActivityRowView(Context context)
    {
        super(context);

        initViews(context);
    }

    private void initViews(Context context)
    {
        initialized = true;

        setOrientation(HORIZONTAL);

        icon = new ImageView(context);

        int iconSize = AppUtils.dpToPx(32);
        int bottomMargin = AppUtils.dpToPx(4);
        int leftMargin = AppUtils.dpToPx(8);

        LayoutParams imageLayout = new LayoutParams(iconSize, iconSize);

        imageLayout.setMargins(leftMargin, bottomMargin, 0, 0);

        addView(icon, imageLayout);

        LinearLayout layout = new LinearLayout(context);

        layout.setOrientation(VERTICAL);

        // Zero width with weight 1 lets the text column take all the horizontal space that the
        // icon and its margins leave.
        LayoutParams rowLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

        rowLayout.setMargins(leftMargin, 0, 0, 0);

        addView(layout, rowLayout);

        titleView = new RunRowView(context);

        LayoutParams titleLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        layout.addView(titleView, titleLayout);

        detailView = new ColorGridView(context);

        LayoutParams detailLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        layout.addView(detailView, detailLayout);
    }

    void bind(ActivityEntry entry, boolean isStriped)
    {
        Friend user = entry.getFriend();
        // With no friend the drawable stays null, so the icon is cleared and shows only the
        // fallback background chosen below.
        Drawable drawable = user != null ? FriendsStore.loadFriendImage(user.getUserId(), user.getRawName(), AppUtils.dpToPx(16)) : null;

        icon.setBackgroundColor(drawable != null  ? ThemeColors.placeholder : FriendsStore.refreshPeriod);
        icon.setImageDrawable(drawable);

        titleView.bind(entry, isStriped);

        // Skipped after setInitialized(false), while the title is still rebound, so the grid keeps
        // the previous entry's content.
        if (initialized)
        {
            detailView.setMaxRows(2);
            detailView.setColumns(3);
            detailView.setDataKey(entry.getDataKey());
            detailView.populate(entry);
        }
    }

    void setInitialized(boolean ready)
    {
        this.initialized = ready;
    }
}
