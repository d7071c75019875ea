/*
 * A list row view that shows an event model as an icon on the left with up to four text rows
 * stacked to its right: a title and label pair, a value and unit pair, a single-line note and a
 * single-line footer. The child views are built once in the constructor. setModel stores the model
 * and refreshes every view from it straight away. Which model texts fill the label and unit slots,
 * and their colors, depend on the model's history type and, for unmatched types, on the app-wide
 * best-run ranking mode.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ItemSummaryView extends RelativeLayout {
	/**
	 * Two-part rows: the header pairs the title with the label, and the body pairs the value with
	 * the unit.
	 */
	private SplitLayout headerLayout;
	private SplitLayout bodyLayout;
	private ThemedTextView titleView;
	private ThemedTextView valueView;
	private ThemedTextView unitView;
	private ThemedTextView labelView;
	private ThemedTextView noteView;
	private ThemedTextView footerView;
	private ImageView iconView;
	/**
	 * Set only through setModel. updateViews dereferences it, so it must be non-null before the
	 * first refresh.
	 */
	private ActionEvent model;
	private boolean hasNote;
	private boolean hasFooter;
	private static final FontStyle headlineFont = new FontStyle(FontVariant.BoldApp, 15.0);
	private static final FontStyle bodyFont = new FontStyle(FontVariant.App, 15.0);
	private static final FontStyle boldFont = new FontStyle(FontVariant.App, 15.0);
	private static final int accentColor = ThemeColors.accentColor;
	private static final int mutedColor = ThemeColors.mutedColor;
	private static final int textColor = ThemeColors.textColor;
	/**
	 * Ids are generated once per class and shared by all instances. RelativeLayout resolves rule
	 * anchors among its own children, so each row's rules still point at its own views.
	 */
	private static final int imageViewId = AppUtils.generateViewId();
	private static final int titleViewId = AppUtils.generateViewId();
	private static final int subtitleViewId = AppUtils.generateViewId();
	private static final int detailViewId = AppUtils.generateViewId();
	private static final int footerViewId = AppUtils.generateViewId();
	private int padding;

	ItemSummaryView(Context context) {
		super(context);
		buildViews(context);
	}

	private void buildViews(Context context) {
		// Set the padding.
		padding = AppUtils.dpToPx(8.0f);

		// Create the image view.
		iconView = new ImageView(context);
		iconView.setId(imageViewId);
		iconView.setScaleType(ImageView.ScaleType.CENTER);

		// Set the image view layout.
		RelativeLayout.LayoutParams imageLayout = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
		// The icon column is a fixed 100 px wide and every text row is anchored RIGHT_OF it, so
		// this width sets the text indent.
		imageLayout.addRule(CENTER_VERTICAL);
		iconView.setLayoutParams(imageLayout);
		addView(iconView);

		// Create the title layout.
		headerLayout = new SplitLayout(context);
		headerLayout.setId(titleViewId);

		// Set the title layout params.
		RelativeLayout.LayoutParams listLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// MATCH_PARENT width together with RIGHT_OF and ALIGN_PARENT_RIGHT stretches the row
		// between the icon and the parent's right edge, with padding on both sides.
		listLayout.addRule(RIGHT_OF, imageViewId);
		listLayout.addRule(ALIGN_PARENT_RIGHT);
		listLayout.addRule(ALIGN_PARENT_TOP);
		listLayout.setMargins(padding, 0, padding, 0);
		headerLayout.setLayoutParams(listLayout);
		addView(headerLayout);

		// Create the views.
		titleView = new ThemedTextView(context);
		titleView.setStyle(headlineFont);
		headerLayout.setPrimaryView(titleView);
		labelView = new ThemedTextView(context);
		labelView.setStyle(boldFont);
		headerLayout.setSecondaryView(labelView);

		// Create the subtitle layout.
		bodyLayout = new SplitLayout(context);
		bodyLayout.setId(subtitleViewId);

		// Set the subtitle layout params.
		RelativeLayout.LayoutParams subtitleLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		subtitleLayout.addRule(RIGHT_OF, imageViewId);
		subtitleLayout.addRule(ALIGN_PARENT_RIGHT);
		// Each later row is placed BELOW the previous row's id, giving header, body, note and
		// footer from top to bottom.
		subtitleLayout.addRule(BELOW, titleViewId);
		subtitleLayout.setMargins(padding, 0, padding, 0);
		bodyLayout.setLayoutParams(subtitleLayout);
		addView(bodyLayout);

		// Create the views.
		valueView = new ThemedTextView(context);
		valueView.setStyle(bodyFont);
		bodyLayout.setPrimaryView(valueView);
		unitView = new ThemedTextView(context);
		unitView.setStyle(bodyFont);
		bodyLayout.setSecondaryView(unitView);

		// Create the detail view.
		noteView = new ThemedTextView(context);
		noteView.setId(detailViewId);

		// Set the detail layout params.
		LayoutParams detailLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		detailLayout.addRule(RIGHT_OF, imageViewId);
		detailLayout.addRule(ALIGN_PARENT_RIGHT);
		detailLayout.addRule(BELOW, subtitleViewId);
		detailLayout.setMargins(padding, 0, padding, 0);
		noteView.setLayoutParams(detailLayout);
		noteView.setStyle(bodyFont);
		noteView.setTextColor(textColor);
		// Single line with an end ellipsis keeps a long note from making the row taller.
		noteView.setSingleLine(true);
		noteView.setEllipsize(TextUtils.TruncateAt.END);
		addView(noteView);

		// Create and add the footer view.
		footerView = new ThemedTextView(context);
		footerView.setId(footerViewId);
		RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footerLayout.addRule(RIGHT_OF, imageViewId);
		footerLayout.addRule(ALIGN_PARENT_RIGHT);
		footerLayout.addRule(BELOW, detailViewId);
		footerLayout.setMargins(padding, 0, padding, 0);
		footerView.setLayoutParams(footerLayout);
		footerView.setStyle(bodyFont);
		footerView.setTextColor(mutedColor);
		footerView.setSingleLine(true);
		footerView.setEllipsize(TextUtils.TruncateAt.END);
		addView(footerView);
	}

	/**
	 * Loads the model before reading any getter, so every text and image below comes from the
	 * freshly loaded state.
	 */
	private void updateViews() {
		// Get the title.
		model.load();
		String title = model.getTitle();

		// A null text or a zero color means the view is left as it is, because the update block
		// skips them. A reused view therefore keeps its previous label, unit and colors when a
		// type assigns none, as PlanActivity does.
		String label = null;
		int labelColor = 0;
		String valueText = model.getValueText();
		int valueColor = 0;
		String unitText = null;
		int unitColor = 0;

		// Get the texts based on type.
		HistoryType type = model.getHistoryType();
		if (type == HistoryType.PlanActivity) {
			// Do nothing.
		} else if (type == HistoryType.AllRuns) {
			// Get values.
			label = model.getSummaryText();
			unitText = model.getDetailText();
			labelColor = mutedColor;
			valueColor = accentColor;
			unitColor = accentColor;
		} else if (type == HistoryType.Calendar) {
			// Get values.
			label = model.getDetailText();
			unitText = model.getExtraText();
			labelColor = mutedColor;
			valueColor = accentColor;
			unitColor = accentColor;
		} else if (type == HistoryType.Path) {
			// Get values.
			label = model.getSummaryText();
			unitText = model.getRankText();
			labelColor = mutedColor;
			valueColor = accentColor;
			unitColor = accentColor;
		} else if (type == HistoryType.AllPaths) {
			// Get values.
			label = model.getSummaryText();
			unitText = model.getDetailText();
			labelColor = mutedColor;
			valueColor = accentColor;
			unitColor = accentColor;
		} else if (type == HistoryType.Leaderboard) {
			// Get values.
			label = model.getSummaryText();
			unitText = model.getExtraText();
			labelColor = mutedColor;
			valueColor = accentColor;
			unitColor = accentColor;
		} else {
			// Based on the mode.
			if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage) {
				// Get the values.
				label = model.getRankText();
				// FastestAverage and GreatestDistance both put the rank text in the label slot in
				// the accent color and the summary in the muted unit slot. Any other mode uses
				// summary as a muted label and rank as an accent unit.
				unitText = model.getSummaryText();
				labelColor = accentColor;
				unitColor = mutedColor;
				// Copies labelColor, so it must come after that assignment.
				valueColor = labelColor;
			} else if (AppUtils.bestRunHas == RunModel.RankMode.GreatestDistance) {
				// Get the values.
				label = model.getRankText();
				unitText = model.getSummaryText();
				labelColor = accentColor;
				unitColor = mutedColor;
				valueColor = labelColor;
			} else {
				// Get values.
				label = model.getSummaryText();
				unitText = model.getRankText();
				labelColor = mutedColor;
				valueColor = accentColor;
				unitColor = accentColor;
			}
		}

		// Update the views.
		if (title != null)
			titleView.setText(title);
		if (label != null)
			labelView.setText(label);
		if (labelColor != 0)
			labelView.setTextColor(labelColor);
		if (valueText != null)
			valueView.setText(valueText);
		if (valueColor != 0)
			valueView.setTextColor(valueColor);
		if (unitText != null)
			unitView.setText(unitText);
		if (unitColor != 0)
			unitView.setTextColor(unitColor);

		// Get the notes.
		String notes = model.getNotes();

		// Check the flag.
		hasNote = (notes != null && !notes.isEmpty());
		// A missing or empty note is set to GONE and takes no space. RelativeLayout then places
		// the footer, anchored BELOW the note, against the note's own anchor, the body row.
		if (hasNote) {
			noteView.setText(notes);
			noteView.setVisibility(VISIBLE);
		} else {
			noteView.setVisibility(GONE);
		}

		// Get footer from run entry, if available.
		RunCache.Run entry = model.getRun();
		// The footer text comes from the model's run entry, not from the model itself. A missing
		// entry or empty notes hide the footer.
		String footer = (entry != null) ? entry.getNotes() : null;
		hasFooter = (footer != null && !footer.isEmpty());
		if (hasFooter) {
			footerView.setText(footer);
			footerView.setVisibility(VISIBLE);
		} else {
			footerView.setVisibility(GONE);
		}

		// When the icon is hidden, and likewise when the model has no image, the Best medal is
		// still set but made INVISIBLE rather than GONE. The 100 px column keeps its space, so
		// text stays aligned with rows that show an icon.
		if (model.hidesImage()) {
			Drawable medalImage = ActionEvent.getRankImage(ComparisonRank.Best);
			iconView.setImageDrawable(medalImage);
			iconView.setVisibility(INVISIBLE);
		} else {
			// Update the icon.
			Drawable image = model.getImage();
			if (image != null) {
				iconView.setImageDrawable(image);
				iconView.setVisibility(VISIBLE);
			} else {
				Drawable medalImage = ActionEvent.getRankImage(ComparisonRank.Best);
				iconView.setImageDrawable(medalImage);
				iconView.setVisibility(INVISIBLE);
			}
		}
	}

	ActionEvent getModel() {
		return model;
	}

	/**
	 * Replacing the model refreshes the views at once; no separate bind call is needed.
	 */
	void setModel(ActionEvent model) {
		this.model = model;
		updateViews();
	}
}
