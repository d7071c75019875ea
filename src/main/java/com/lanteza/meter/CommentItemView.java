/*
 * Renders one row of a comment list: an avatar icon on the left, then either a comment's author,
 * elapsed time, marker dot and text, or a prompt to add a comment. The constructor adds only the
 * icon. bindRow then builds the rest of the row for its type, and bind fills in a comment's data.
 * bind writes text only when bindRow(Comment) has already created the text views, so for a comment
 * row bindRow must come first. The context is held weakly and fetched again each time bindRow
 * creates views.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class CommentItemView extends LinearLayout {
    private ThemedTextView body;
    /**
     * Weak hold on the creating context; liveContext returns null if it was never set or has been
     * collected.
     */
    private WeakReference contextRef;
    private ColorDot dot;
    private ImageView icon;
    private ThemedTextView subtitle;
    private ThemedTextView title;

    enum RowType {
        None,
        Comment,
        AddComment
    }

    CommentItemView(Context context) {
        super(context);
        initViews(context);
    }

    private Context liveContext() {
        WeakReference weak = this.contextRef;
        if (weak != null) {
            return (Context) weak.get();
        }
        return null;
    }

    private void initViews(Context context) {
        this.contextRef = new WeakReference(context);
        setOrientation(LinearLayout.HORIZONTAL);
        this.icon = new ImageView(context);
        // The icon is a 32dp square, inset 8dp from the left and 4dp from the top.
        int iconSize = AppUtils.dpToPx(32.0f);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        int margin = AppUtils.dpToPx(4.0f);
        iconLp.setMargins(AppUtils.dpToPx(8.0f), margin, 0, 0);
        addView(this.icon, iconLp);
    }

    void bind(ActivityEntry.Comment comment) {
        // A null comment blanks the row: no image and the placeholder background. If the text
        // views exist, their text is also cleared and the dot hidden.
        if (comment == null) {
            this.icon.setImageDrawable(null);
            this.icon.setBackgroundColor(AppColors.placeholderColor);
            if (this.title != null) {
                this.title.setText((CharSequence)null);
                this.subtitle.setText((CharSequence)null);
                this.dot.setVisibility(View.GONE);
                this.body.setText((CharSequence)null);
                return;
            }
            return;
        }
        // The avatar comes from FriendsStore, keyed by user id and the name from getName(false).
        // When it yields no drawable, the default avatar colour fills the icon instead.
        Drawable drawable = FriendsStore.loadFriendImage(comment.getUserId(), comment.getName(false), AppUtils.dpToPx(16.0f));
        this.icon.setImageDrawable(drawable);
        this.icon.setBackgroundColor(drawable != null ? AppColors.imageBackgroundColor : FriendsStore.defaultAvatarColor);
        if (this.title != null) {
            this.title.setText(comment.getName(true));
            // The subtitle starts with a bullet separator so it reads as a suffix to the name in
            // the same header row.
            this.subtitle.setText(AppUtils.format(" • %s", AppUtils.formatDuration(comment.getDuration(), true)));
            // 0 and 8 are View.VISIBLE and View.GONE.
            this.dot.setVisibility(comment.isDotVisible() ? 0 : 8);
            this.body.setText(comment.getBodyText());
        }
    }

    void bindRow(RowType rowType) {
        FontStyle titleStyle = AppUtils.fontStyle(16.0f, true);
        // Only RowType.Comment builds the text layout; every other value, None included, builds
        // the add-comment prompt below.
        if (rowType == RowType.Comment) {
            Context context = liveContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all horizontal space left after
            // the icon.
            LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            rootLp.setMargins(AppUtils.dpToPx(8.0f), 0, 0, 0);
            addView(root, rootLp);
            LinearLayout headerRow = new LinearLayout(context);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.title = new ThemedTextView(context);
            this.title.setStyle(titleStyle);
            headerRow.addView(this.title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            FontStyle subStyle = AppUtils.fontStyle(14.0f, true);
            this.subtitle = new ThemedTextView(context);
            this.subtitle.setStyle(subStyle);
            ThemedTextView styledTextView2 = this.subtitle;
            styledTextView2.setTextColor(AppUtils.getSecondaryTextColor());
            headerRow.addView(this.subtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.dot = new ColorDot(context);
            ColorDot colorDot = this.dot;
            colorDot.setColor(AppColors.dotColor);
            int dotSize = AppUtils.dpToPx(10.0f);
            // The dot is a 10dp square centred on the header line, 2dp after the subtitle.
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dotSize, dotSize);
            dotLp.gravity = Gravity.CENTER_VERTICAL;
            dotLp.setMargins(AppUtils.dpToPx(2.0f), 0, 0, 0);
            headerRow.addView(this.dot, dotLp);
            this.body = new ThemedTextView(context);
            this.body.setStyle(subStyle);
            root.addView(this.body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        // Centred vertically, keeping the prompt text level with the icon.
        setGravity(Gravity.CENTER_VERTICAL);
        Drawable drawable = null;
        // The prompt row shows the active user's avatar. With no active user the drawable stays
        // null and the default avatar colour is used.
        Friend user = FriendsStore.getActiveUser();
        if (user != null) {
            drawable = FriendsStore.loadFriendImage(user.getUserId(), user.getRawName(), AppUtils.dpToPx(16.0f));
        }
        this.icon.setImageDrawable(drawable);
        this.icon.setBackgroundColor(drawable != null ? AppColors.imageBackgroundColor : FriendsStore.defaultAvatarColor);
        ThemedTextView addText = new ThemedTextView(liveContext());
        addText.setStyle(titleStyle);
        addText.setText(AppUtils.getString("AddComment"));
        // The text colour follows the current dark-mode setting.
        addText.setTextColor(AppColors.getTextColor(AppUtils.isDarkMode(), false));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addLp.setMargins(AppUtils.dpToPx(8.0f), 0, 0, 0);
        addView(addText, addLp);
    }
}
