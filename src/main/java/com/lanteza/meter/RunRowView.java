/*
 * A row view showing an entry's friend name, text lines and footer, with two colored dots for
 * state. The layout is built once in the constructor: a top row with the title and a marker dot,
 * then a vertical column of three text lines followed by a footer row with a badge dot. bind
 * refreshes every part from one entry, so the view can be reused for another entry. The third line
 * and the badge appear only for entries that are running and were started within six hours.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class RunRowView extends LinearLayout {
	private LinearLayout topRow;
	private ThemedTextView titleView;
	private ColorDot iconView;
	private LinearLayout detailsColumn;
	private ThemedTextView primaryLine;
	private ThemedTextView secondaryLine;
	private ThemedTextView tertiaryLine;
	private LinearLayout footerRow;
	private ColorDot badgeIcon;
	private ThemedTextView footerText;

	RunRowView(Context context) {
		super(context);
		buildLayout(context);
	}

	private void buildLayout(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// 10 dp square size shared by both dots.
		int iconSize = AppUtils.dpToPx(10.0f);

		// Top row
		topRow = new LinearLayout(context);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		topRow.setGravity(Gravity.CENTER_VERTICAL);
		addView(topRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FontStyle titleFont = AppUtils.createFont(16.0f, true);

		titleView = new ThemedTextView(context);
		titleView.setStyle(titleFont);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		topRow.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		iconView = new ColorDot(context);
		// The marker dot sits after the title with a 2 dp left gap; bind shows it only when
		// showTitle is true.
		iconView.setColor(ThemeColors.markerColor);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.setMargins(AppUtils.dpToPx(2.0f), 0, 0, 0);
		topRow.addView(iconView, iconParams);

		// Details column
		detailsColumn = new LinearLayout(context);
		detailsColumn.setOrientation(LinearLayout.VERTICAL);
		addView(detailsColumn, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FontStyle detailFont = AppUtils.createFont(14.0f, true);

		primaryLine = new ThemedTextView(context);
		primaryLine.setStyle(detailFont);
		primaryLine.setGravity(Gravity.CENTER_VERTICAL);
		detailsColumn.addView(primaryLine);

		secondaryLine = new ThemedTextView(context);
		secondaryLine.setStyle(detailFont);
		secondaryLine.setGravity(Gravity.CENTER_VERTICAL);
		detailsColumn.addView(secondaryLine);

		tertiaryLine = new ThemedTextView(context);
		tertiaryLine.setStyle(detailFont);
		tertiaryLine.setGravity(Gravity.CENTER_VERTICAL);
		detailsColumn.addView(tertiaryLine);

		// Footer row
		footerRow = new LinearLayout(context);
		footerRow.setOrientation(LinearLayout.HORIZONTAL);
		footerRow.setGravity(Gravity.CENTER_VERTICAL);
		// The footer row is inside the details column, so it comes after the three text lines.
		detailsColumn.addView(footerRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		badgeIcon = new ColorDot(context);
		badgeIcon.setColor(ThemeColors.badgeColor);
		LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		// A 2 dp right gap separates the badge from the footer text.
		badgeParams.setMargins(0, 0, AppUtils.dpToPx(2.0f), 0);
		footerRow.addView(badgeIcon, badgeParams);

		footerText = new ThemedTextView(context);
		footerText.setStyle(detailFont);
		footerText.setTextColor(AppUtils.secondaryTextColor());
		footerText.setGravity(Gravity.CENTER_VERTICAL);
		footerRow.addView(footerText);
	}

	void bind(ActivityEntry entry, boolean showTitle) {
		TimerState state = entry.getTimerState();
		// startDate is assigned inside the condition, so getStartDate is called only for running
		// entries. The check negates timeIntervalSinceNow; for example, an interval of -7200
		// becomes 7200, which is under 21600, so the entry counts as recent.
		Timestamp startDate;
		// Running and started within the last six hours.
		boolean recent = (state == TimerState.Running)
				&& (startDate = entry.getStartDate()) != null
				&& -startDate.timeIntervalSinceNow() < 21600.0;

		Friend friend = entry.getFriend();
		// Without a friend the title is cleared, so a reused row drops the previous text.
		if (friend != null)
			titleView.setText(friend.getDisplayName());
		else
			titleView.setText("");

		// The primary line and the footer text are set on every bind and never hidden, unlike the
		// optional second and third lines.
		primaryLine.setText(entry.getPrimaryText());

		String line2 = entry.getSecondaryText();
		// When hasText is false the line is GONE and takes no space, so the lines below move up.
		if (AppUtils.hasText(line2)) {
			secondaryLine.setText(line2);
			secondaryLine.setVisibility(View.VISIBLE);
		} else {
			secondaryLine.setVisibility(View.GONE);
		}

		String line3 = entry.getTertiaryText();
		// Needs both a recent running entry and text; otherwise the line is GONE.
		if (recent && AppUtils.hasText(line3)) {
			tertiaryLine.setText(line3);
			tertiaryLine.setVisibility(View.VISIBLE);
		} else {
			tertiaryLine.setVisibility(View.GONE);
		}

		footerText.setText(entry.getFooterText());
		badgeIcon.setVisibility(recent ? View.VISIBLE : View.GONE);
		iconView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
	}
}
