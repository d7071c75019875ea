/*
 * Shows one plan or activity entry as a card: a large checkmark glyph fills the frame behind a
 * centered column of label, name, detail, a workout block of up to four lines and a notes block.
 * buildLayout creates every child once, from the constructor. bind then fills them from a
 * UserActivity and hides empty lines or whole blocks. Taps, long presses and the first layout pass
 * go to an optional PlanPaneListener.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class PlanItemView extends SafeFrameLayout {
  /**
   * Callbacks for a pane: only the click must be implemented, and long click and first layout do
   * nothing unless overridden.
   */
  abstract static class PlanPaneListener {
    abstract void onPlanPaneClick(final PlanItemView v);
    void onPlanPaneLongClick(final PlanItemView v) { }
    void onPlanPaneLaidOut(final PlanItemView v) { }
  }

  private ThemedTextView checkmarkView;
  private ThemedTextView titleView;
  private ThemedTextView subtitleView;
  private ThemedTextView detailView;
  private LinearLayout workoutLayout;
  private ThemedTextView workoutHeader;
  private ThemedTextView workoutLine1;
  private ThemedTextView workoutLine2;
  private ThemedTextView workoutLine3;
  private ThemedTextView workoutLine4;
  private LinearLayout notesLayout;
  private ThemedTextView notesHeader;
  private ThemedTextView notesLine;
  /**
   * May be null; clicks then do nothing and long presses are reported as not handled.
   */
  private PlanPaneListener listener;
  /**
   * Becomes true on the first onLayout and is never cleared, so onPlanPaneLaidOut fires at most
   * once per view.
   */
  private boolean laidOut;

  PlanItemView(final Context context) {
    super(context);
    buildLayout(context);
  }

  private void buildLayout(final Context context) {
    // Both are 10 dp converted to pixels; they are used as the left, top and right margins of the
    // workout and notes blocks.
    final var padH = AppUtils.dpToPx(10);
    final var padV = AppUtils.dpToPx(10);
    // Read once here; every background, text and checkmark color below is picked from this flag,
    // so changing the setting later leaves an existing view in its old colors.
    final var isBlack = StopwatchSettings.isBlackBackground();

    setBackgroundColor(isBlack ? ThemeColors.BACKGROUND_DARK : ThemeColors.BACKGROUND_LIGHT);

    final var headerStyle = AppUtils.fontStyle(22F, true);
    final var headerColorColor = isBlack ? ThemeColors.TITLE_DARK : ThemeColors.TITLE_LIGHT;
    final var subtitleStyle = AppUtils.fontStyle(20F, true);
    final var subtitleColorColor = isBlack ? ThemeColors.SUBTITLE_DARK : ThemeColors.SUBTITLE_LIGHT;
    final var labelStyle = AppUtils.fontStyle(12F, true);
    final var labelColor = isBlack ? ThemeColors.TEXT_DARK : ThemeColors.TEXT_LIGHT;
    final var valueStyle = AppUtils.fontStyle(14F, true);
    final var valueColor = isBlack ? ThemeColors.MUTED_DARK : ThemeColors.MUTED_LIGHT;

    checkmarkView = new ThemedTextView(context);
    // A 285 sp glyph, because setStyle applies sizes in scaled pixels; its color passes 0.1 as the
    // fourth component for both backgrounds.
    checkmarkView.setStyle(AppUtils.fontStyle(285F, true));
    checkmarkView.setText("✓");
    checkmarkView.setTextColor(isBlack ? ThemeColors.color(1F, 1F, 1F, 0.1) : ThemeColors.color(0F, 0F, 0F, 0.1));
    checkmarkView.setGravity(Gravity.CENTER);
    // Added before the text row, so the frame draws it underneath the text.
    addView(checkmarkView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    final var contentColumn = new LinearLayout(context);
    contentColumn.setOrientation(LinearLayout.VERTICAL);

    titleView = new ThemedTextView(context);
    titleView.setStyle(labelStyle);
    titleView.setTextColor(labelColor);

    final var titleParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.gravity = Gravity.CENTER_HORIZONTAL;

    contentColumn.addView(titleView, titleParams);

    // subtitleView shows the name in the 22 sp header style, while detailView below uses the 20 sp
    // subtitle style.
    subtitleView = new ThemedTextView(context);
    subtitleView.setStyle(headerStyle);
    subtitleView.setTextColor(headerColorColor);

    final var detailParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    detailParams.gravity = Gravity.CENTER_HORIZONTAL;

    contentColumn.addView(subtitleView, detailParams);

    detailView = new ThemedTextView(context);
    detailView.setStyle(subtitleStyle);
    detailView.setTextColor(subtitleColorColor);

    final var detailLabelParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    detailLabelParams.gravity = Gravity.CENTER_HORIZONTAL;

    contentColumn.addView(detailView, detailLabelParams);

    // Workout block: a fixed header and four value lines, inset by the padding on the left, top
    // and right, with no bottom margin.
    workoutLayout = new LinearLayout(context);
    workoutLayout.setOrientation(LinearLayout.VERTICAL);

    final var workoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    workoutParams.setMargins(padH, padV, padH, 0);

    contentColumn.addView(workoutLayout, workoutParams);

    workoutHeader = new ThemedTextView(context);
    // The header text is set only here; bind changes the value lines and the block's visibility
    // but never this text.
    workoutHeader.setText(AppUtils.getString("PlanPaneWorkout"));
    workoutHeader.setStyle(labelStyle);
    workoutHeader.setTextColor(labelColor);

    final var workoutLabelParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    workoutLayout.addView(workoutHeader, workoutLabelParams);

    workoutLine1 = new ThemedTextView(context);
    workoutLine1.setStyle(valueStyle);
    workoutLine1.setTextColor(valueColor);

    final var workoutValueParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    workoutLayout.addView(workoutLine1, workoutValueParams);

    workoutLine2 = new ThemedTextView(context);
    workoutLine2.setStyle(valueStyle);
    workoutLine2.setTextColor(valueColor);

    final var workoutLine2Params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    workoutLayout.addView(workoutLine2, workoutLine2Params);

    workoutLine3 = new ThemedTextView(context);
    workoutLine3.setStyle(valueStyle);
    workoutLine3.setTextColor(valueColor);

    final var workoutLine3Params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    workoutLayout.addView(workoutLine3, workoutLine3Params);

    workoutLine4 = new ThemedTextView(context);
    workoutLine4.setStyle(valueStyle);
    workoutLine4.setTextColor(valueColor);

    final var workoutLine4Params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    workoutLayout.addView(workoutLine4, workoutLine4Params);

    // The notes block uses the same margins as the workout block and holds one value line under a
    // fixed header.
    notesLayout = new LinearLayout(context);
    notesLayout.setOrientation(LinearLayout.VERTICAL);

    final var notesParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    notesParams.setMargins(padH, padV, padH, 0);

    contentColumn.addView(notesLayout, notesParams);

    notesHeader = new ThemedTextView(context);
    notesHeader.setText(AppUtils.getString("PlanPaneNotes"));
    notesHeader.setStyle(labelStyle);
    notesHeader.setTextColor(labelColor);

    final var notesLabelParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    notesLayout.addView(notesHeader, notesLabelParams);

    notesLine = new ThemedTextView(context);
    notesLine.setStyle(valueStyle);
    notesLine.setTextColor(valueColor);

    final var notesValueParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    notesLayout.addView(notesLine, notesValueParams);

    // Both handlers read listener when the event happens, so setListener may be called after
    // construction.
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(final View v) {
        if (listener != null)
          listener.onPlanPaneClick(PlanItemView.this);
      }
    });

    setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(final View v) {
        // Returning true consumes the long press only when a listener exists; false leaves it
        // unconsumed.
        if (listener != null) {
          listener.onPlanPaneLongClick(PlanItemView.this);
          return true;
        } else
          return false;
      }
    });

    // Weights 1, 8 and 1 split the width into tenths, so the content column gets 8/10 centered
    // between empty spacers; on a 1000 px row that is 800 px with 100 px on each side.
    final var column = new LinearLayout(context);
    column.setOrientation(LinearLayout.HORIZONTAL);

    final var spacer1 = new View(context);
    column.addView(spacer1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    column.addView(contentColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 8));

    final var spacer2 = new View(context);
    column.addView(spacer2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

    final var columnParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    // The 4 dp top and bottom margins inset only the row; the checkmark still fills the whole
    // frame.
    final var marginHeight = AppUtils.dpToPx(4);
    columnParams.setMargins(0, marginHeight, 0, marginHeight);

    addView(column, columnParams);
  }

  /**
   * Null or empty text sets GONE, so the view takes no space and keeps its old text; other text
   * also sets VISIBLE, because an earlier bind may have hidden the view.
   */
  private void setTextOrHide(final ThemedTextView view, final CharSequence text) {
    if (text != null && text.length() > 0) {
      view.setText(text);
      view.setVisibility(VISIBLE);
    } else {
      view.setVisibility(GONE);
    }
  }

  /**
   * When the workout block is GONE this returns detailView, even if detailView is itself GONE, so
   * callers may get a hidden view.
   */
  View getVisibleLabel() {
    if (workoutLayout.getVisibility() == VISIBLE)
      return workoutHeader;
    else
      return detailView;
  }

  void bind(final UserActivity activity) {
    final var isPlanned = activity.isPlanned();

    // Planned entries show the week label for their id, upper-cased with the default locale; other
    // entries show a fixed localized label.
    final var label = isPlanned
      ? TrainingPlans.getWeekLabel(activity.getId()).toUpperCase()
      : AppUtils.getString("ActivityButtonRunViewLabel");
    final var name = activity.getName();
    // Null for unplanned entries, which makes setTextOrHide hide detailView.
    final var detail = isPlanned ? activity.getTotalsText() : null;
    final var summary = activity.getSummaryText();
    final var line2 = activity.getLine2Text();
    final var line3 = activity.getLine3Text();
    final var line4 = activity.getLine4Text();
    final var notes = activity.getActivityNotes().getString();

    setTextOrHide(titleView, label);
    setTextOrHide(subtitleView, name);
    setTextOrHide(detailView, detail);

    // The block shows if any of the four texts has text, and each empty line inside it is then
    // hidden; with only line3 set, the header and line3 show.
    if (AppUtils.hasText(summary) || AppUtils.hasText(line2) || AppUtils.hasText(line3) || AppUtils.hasText(line4)) {
      workoutLayout.setVisibility(VISIBLE);
      setTextOrHide(workoutLine1, activity.getSummaryText());
      setTextOrHide(workoutLine2, line2);
      setTextOrHide(workoutLine3, line3);
      setTextOrHide(workoutLine4, line4);
    } else {
      workoutLayout.setVisibility(GONE);
    }

    // The notes block shows only when the notes have text; otherwise the block and its header are
    // hidden together.
    if (AppUtils.hasText(notes)) {
      notesLayout.setVisibility(VISIBLE);
      setTextOrHide(notesLine, activity.getActivityNotes().getString());
    } else {
      notesLayout.setVisibility(GONE);
    }

    // The checkmark appears only for planned entries that are done. Unplanned entries
    // never get one.
    setCheckmarkVisible(isPlanned && activity.isDone());
  }

  /**
   * Can be called after bind to change the checkmark; the next bind sets it again from the
   * activity.
   */
  void setCheckmarkVisible(final boolean visible) {
    checkmarkView.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * The listener is only stored; if it is set after the first layout pass, onPlanPaneLaidOut is
   * never delivered to it.
   */
  void setListener(final PlanPaneListener listener) {
    this.listener = listener;
  }

  @Override protected void onLayout(final boolean changed, final int left, final int top,
      final int right, final int bottom) {
    // The base layout runs first, so the children are positioned before the listener hears of it.
    super.onLayout(changed, left, top, right, bottom);
    // Only the first pass notifies; if no listener was set at that moment, the notice is lost
    // because laidOut is already true.
    if (!laidOut) {
      laidOut = true;
      if (listener != null)
        listener.onPlanPaneLaidOut(this);
    }
  }
}
