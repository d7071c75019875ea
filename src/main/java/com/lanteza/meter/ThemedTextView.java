/*
 * Text view that starts in the theme's default color and takes its size and typeface from a
 * FontStyle. It can also store a visibility and apply it later.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

final class ThemedTextView extends AppCompatTextView {
  private final Rect bounds = new Rect();
  private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
  private FontStyle style;
  /**
   * Holds the visibility that restoreVisibility applies; until it is set it is 0, which equals
   * VISIBLE.
   */
  private int pendingVisibility;

  private int defaultTextColor() {
    return ThemeColors.defaultColor;
  }
  ThemedTextView(final Context context) {
    super(context);
    init(context);
  }

  private void init(final Context context) {
    applyDefaultColor();
  }

  void applyDefaultColor() {
    setTextColor(defaultTextColor());
  }

  void restoreVisibility() {
    // setVisibility is called only when the value differs, so an unchanged view gets no redundant
    // update.
    if (getVisibility() != pendingVisibility)
      setVisibility(pendingVisibility);
  }

  void setStyle(final FontStyle newStyle) {
    // A null style is ignored, keeping the previous size and typeface; the size is given in scaled
    // pixels, so it follows the user's font scale.
    if (newStyle != null) {
      style = newStyle;

      super.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getSize());
      super.setTypeface(style.getTypeface());
    }
  }
  void setPendingVisibility(final int initPendingVisibility) { pendingVisibility = initPendingVisibility; }
}
