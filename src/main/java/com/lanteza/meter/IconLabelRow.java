/*
 * Shows a friend as a horizontal row: an optional icon followed by a label styled at size 16. bind
 * loads the friend's image and display name. setIcon creates the icon view lazily at position 0 so
 * it sits before the label, reuses it for later drawables, and removes it when the drawable is
 * null. The context is needed only when the icon view must be created.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class IconLabelRow extends LinearLayout {

    /**
     * Held weakly so the row does not keep its context alive; once the context has been collected,
     * creating the icon is skipped.
     */
    private WeakReference contextRef;
    private ThemedTextView valueView;
    private ImageView iconView;

    IconLabelRow(Context context) {
        super(context);
        init(context);
    }

    private Context contextOrNull() {
        if (contextRef != null) {
            return (Context) contextRef.get();
        }
        return null;
    }

    private void init(Context context) {
        contextRef = new WeakReference(context);
        setOrientation(LinearLayout.HORIZONTAL);

        FontStyle style = AppUtils.fontStyle(16.0f, true);
        valueView = new ThemedTextView(context);
        valueView.setStyle(style);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout.setMargins(AppUtils.dpToPx(8.0f), 0, 0, 0);
        addView(valueView, layout);
    }

    private void setIcon(Drawable drawable) {
        if (drawable != null) {
            Context context;
            ImageView imageView;
            // If the context is gone, no icon view is made and this drawable is dropped.
            if (iconView == null && (context = contextOrNull()) != null) {
                iconView = new ImageView(context);
                int iconSize = AppUtils.dpToPx(32.0f);
                LayoutParams layout = new LayoutParams(iconSize, iconSize);
                int topMargin = AppUtils.dpToPx(4.0f);
                layout.setMargins(AppUtils.dpToPx(8.0f), topMargin, 0, 0);
                addView(iconView, 0, layout);
            }
            imageView = iconView;
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        } else if (iconView != null) {
            removeView(iconView);
            iconView = null;
        }
    }

    private void setLabel(String text) {
        valueView.setText(text);
    }

    void bind(Friend friend) {
        setIcon(FriendsStore.loadFriendImage(friend.getUserId(), friend.getRawName(), AppUtils.dpToPx(16.0f)));
        setLabel(friend.getDisplayName());
    }
}
