/*
 * Implements a table row as a RelativeLayout that arranges an optional leading image, a
 * style-dependent content view and an optional trailing accessory. The CellStyle decides which
 * container rebuildContent builds around the lazily created title and detail labels, and it also
 * picks their font sizes and colours. Changing the style or the content view first detaches the
 * current content through removeContentView, then rebuilds and calls layoutSubviews.
 * layoutSubviews derives RelativeLayout rules from which of image, content and accessory exist.
 * Child views are built only while the weakly held context is still reachable.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * <analog iosref="UITableViewCell"/>
 */
class TableViewCell extends RelativeLayout
  {
  /**
   * Ids are generated once per class and shared by every cell; RIGHT_OF and LEFT_OF rules resolve
   * them among one cell's own children.
   */
  private static final int titleViewId = AppUtils.newViewId();
  private static final int detailViewId = AppUtils.newViewId();
  private static final int contentViewId = AppUtils.newViewId();
  private static final int imageViewId = AppUtils.newViewId();
  private static final int accessoryViewId = AppUtils.newViewId();
  /**
   * 44dp row minimum in pixels, computed once at class load; horizontalInset is the 8dp gap used
   * for every margin in layoutSubviews.
   */
  static final int minimumRowHeight = AppUtils.dpToPx(44f);
  static final int horizontalInset = AppUtils.dpToPx(8f);
  static final int backgroundColor = ColorRes.cellBackground;
  private static final int blackBackgroundColor = ColorRes.cellBackgroundBlack;
  /**
   * Read through getCellContext; once that yields null, the lazy getters create nothing and return
   * whatever view already exists, possibly null.
   */
  private WeakReference contextRef;
  private AccessoryType accessoryType;
  private CellStyle style;
  /**
   * Selects the black background and the OnDark colour set for both labels; false until
   * setColorBlack is called.
   */
  private boolean blackBackground;
  private View accessoryView;
  /**
   * Container built for the current style: the title label itself in Default style, or the
   * caller's view in ContentView style.
   */
  private View contentView;
  private ImageView imageView;
  private SelectionStyle selectionStyle;
  private ThemedTextView detailLabel;
  private ThemedTextView titleLabel;
  private TableView.TableStyle tableViewStyle;

  enum AccessoryType
    {
    None,
    DisclosureIndicator,
    DetailDisclosureButton,
    Checkmark,
    Xmark,
    Button
    }

  enum CellStyle
    {
    Default,
    Value1,
    Value2,
    Value3,
    Subtitle,
    ContentView
    }

  enum SelectionStyle
    {
    None,
    Blue,
    Gray,
    Default
    }

  /**
   * private
   * @param cellStyle
   * @return float
   */
  private static float titleFontSize(final CellStyle cellStyle)
    {
    // Value2 and Value3 get a title size of 12 and all other styles 17; detailFontSize instead
    // gives 12 to Subtitle only.
    final float size = (cellStyle == TableViewCell.CellStyle.Value2 || cellStyle == TableViewCell.CellStyle.Value3)
      ? 12f : 17f;
    return size;
    }

  /**
   * @param cellStyle
   * @return color
   */
  static int normalDetailColor(final CellStyle cellStyle)
    {
    // Value2 and Value3 swap the usual pair: their detail takes the primary colour while
    // normalTitleColor gives their title the secondary one.
    final int color = (cellStyle == TableViewCell.CellStyle.Value2 || cellStyle == TableViewCell.CellStyle.Value3)
      ? ColorRes.primaryText : ColorRes.secondaryText;
    return color;
    }

  /**
   * @param cellStyle
   * @return color
   */
  static int highlightedDetailColor(final CellStyle cellStyle)
    {
    // OnDark counterpart of normalDetailColor, chosen by updateDetailColor when the cell has a
    // black background.
    final int color = (cellStyle == TableViewCell.CellStyle.Value2 || cellStyle == TableViewCell.CellStyle.Value3)
      ? ColorRes.primaryTextOnDark : ColorRes.secondaryTextOnDark;
    return color;
    }

  /**
   * @param cellStyle
   * @return color
   */
  static int normalTitleColor(final CellStyle cellStyle) { return (cellStyle == TableViewCell.CellStyle.Value2 || cellStyle == TableViewCell.CellStyle.Value3) ?   ColorRes.secondaryText : ColorRes.primaryText; }

  /**
   * @param cellStyle
   * @return color
   */
  static int highlightedTitleColor(final CellStyle cellStyle)
    {
    return (cellStyle == TableViewCell.CellStyle.Value2 || cellStyle == TableViewCell.CellStyle.Value3)
      ? ColorRes.secondaryTextOnDark : ColorRes.primaryTextOnDark;
    }

  /**
   * @param cellStyle
   * @return font
   */
  static FontStyle detailFont(final CellStyle cellStyle) { return AppUtils.regularFont(TableViewCell.detailFontSize(cellStyle), true); }

  /**
   * @param cellStyle
   * @return font
   */
  static FontStyle boldDetailFont(final CellStyle cellStyle) { return AppUtils.boldFont(TableViewCell.detailFontSize(cellStyle), true); }

  /**
   * @param cellStyle
   * @return font
   */
  static FontStyle titleFont(final CellStyle cellStyle) { return AppUtils.regularFont(TableViewCell.titleFontSize(cellStyle), true); }

  /**
   * @param cellStyle
   * @return font
   */
  private static FontStyle lightTitleFont(final CellStyle cellStyle)
    { 
    return AppUtils.lightFont(TableViewCell.titleFontSize(cellStyle), true);
    }

  /**
   * @param cellStyle
   * @return font
   */
  private static FontStyle boldTitleFont(final CellStyle cellStyle) { return AppUtils.boldFont(TableViewCell.titleFontSize(cellStyle), true); }

  /**
   * private
   * @param cellStyle
   * @return float
   */
  private static float detailFontSize(final CellStyle cellStyle)
    { 
    return (cellStyle == TableViewCell.CellStyle.Subtitle) ? 12f : 17f;
    }

  /**
   * @param context
   */
  TableViewCell(final Context context)
    {
    super(context);

    final TableViewCell cell = this;
    // init runs after the superclass constructor, so every cell starts in Default style with a
    // title label already added.
    cell.init(context);
    }

  /**
   * @param on
   * @param listener
   * @return CheckableSwitch
   */
  CheckableSwitch createAccessoryControl(final boolean on, final CheckableSwitch.OnToggleListener listener)
    {
    
    // Returns null and leaves the accessory untouched when the context is gone. Otherwise the new
    // switch replaces any current accessory and, having no id, receives the shared accessory id.
    CheckableSwitch control = null;

    final Context context = this.getCellContext();
    
    if (null != context)
      {
      control = new CheckableSwitch(context);
      control.setOn(on);
      control.setListener(listener);
      this.setAccessoryView(control);
      }

    return control;
    }

  /**
   * private
   * @return detailLabel
   */
  private ThemedTextView getDetailLabel()
    {
    // Creates the detail label once, styled for the current style, but does not add it to the
    // cell; rebuildContent places it in the Value1, Value2, Value3 or Subtitle container.
    if (null == this.detailLabel)
      {
      final Context context = this.getCellContext();

      if (null != context)
        {
        final ThemedTextView label = new ThemedTextView(context);
        label.setId(TableViewCell.detailViewId);
        final TableViewCell cell = this;
        cell.detailLabel = label;
        this.resetDetailFont();
        this.updateDetailColor();
        }
      }

    return this.detailLabel;
    }

  /**
   * private
   * @return ImageView
   */
  private ImageView getImageView()
    {
    // Unlike the labels, the image view is added straight to the cell and laid out at once, since
    // it sits beside the content rather than inside a container.
    if (null == this.imageView)
      {
      final Context context = this.getCellContext();

      if (null != context)
        {
        final ImageView image = new ImageView(context);
        image.setId(TableViewCell.imageViewId);
        
        final TableViewCell cell = this;
        cell.imageView = image;

        this.addView(image);
        this.layoutSubviews();
        }
      }

    return this.imageView;
    }

  /**
   * private
   * @return titleLabel
   */
  private ThemedTextView getTitleLabel()
    {
    // Same lazy pattern as getDetailLabel; in Default style rebuildContent adds this label
    // directly as the content view.
    if (null == this.titleLabel)
      {
      final Context context = this.getCellContext();

      if (null != context)
        {
        final ThemedTextView label = new ThemedTextView(context);
        label.setId(TableViewCell.titleViewId);
        final TableViewCell cell = this;
        cell.titleLabel = label;
        this.applyTitleFont();
        this.updateTitleColor();
        }
      }

    return this.titleLabel;
    }

  /**
   * private
   * @param context
   */
  private void init(final Context context)
    {
    final TableViewCell cell = this;
    // blackBackground is still false here, so a new cell always gets the normal background colour.
    cell.contextRef = new WeakReference(context);

    this.setBackgroundColor(this.blackBackground ? TableViewCell.blackBackgroundColor : TableViewCell.backgroundColor);

    // These defaults must be set before rebuildContent, whose switch on style would throw
    // NullPointerException for a null style.
    this.style = TableViewCell.CellStyle.Default;
    this.selectionStyle = TableViewCell.SelectionStyle.None;
    this.accessoryType = TableViewCell.AccessoryType.None;
    this.tableViewStyle = TableView.TableStyle.Plain;

    this.setMinimumHeight(TableViewCell.minimumRowHeight);

    this.rebuildContent();

    this.onReset();
    }

  /**
   * private
   */
  private void onReset()
    {
    }

  /**
   * private
   */
  private void rebuildContent()
    {
    // Relies on removeContentView having run first, since it adds a new container without removing
    // the old one. If the context is gone, the container branches add nothing and contentView
    // stays as removeContentView left it.
    final TableViewCell.CellStyle cellStyle = this.style;

    switch (cellStyle)
      {
      case Default:
        {
        final ThemedTextView label = this.getTitleLabel();
        this.contentView = label;

        if (null != label)
          {
          this.addView(label);
          }
        }
        break;

      case Value1:
        {
        final Context context = this.getCellContext();

        if (null != context)
          {
          final SplitLayout layout = new SplitLayout(context);

          layout.setTitleView(this.getTitleLabel());
          layout.setDetailView(this.getDetailLabel());

          this.contentView = layout;

          this.addView(layout);
          }
        }
        break;

      case Value2:
        {
        final Context context = this.getCellContext();

        if (null != context)
          {
          final Value2CellLayout layout = new Value2CellLayout(context);

          layout.setTitleView(this.getTitleLabel());
          layout.setDetailView(this.getDetailLabel());

          this.contentView = layout;

          this.addView(layout);
          }
        }
        break;

      case Value3:
        {
        final Context context = this.getCellContext();

        if (null != context)
          {
          final Value3CellLayout layout = new Value3CellLayout(context);

          layout.setTitleView(this.getTitleLabel());
          layout.setDetailView(this.getDetailLabel());

          this.contentView = layout;

          this.addView(layout);
          }
        }
        break;

      case Subtitle:
        {
        final Context context = this.getCellContext();

        if (null != context)
          {
          final LinearLayout layout = new LinearLayout(context);
          layout.setOrientation(LinearLayout.VERTICAL);

          final ThemedTextView label = this.getTitleLabel();

          // One params object serves both rows, each full width with its height wrapping the
          // label.
          final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

          layout.addView(label, params);

          layout.addView(this.getDetailLabel(), params);

          this.contentView = layout;

          this.addView(layout);
          }
        }
        break;

      case ContentView:
        {
        final View view = this.contentView;

        if (null != view)
          {
          this.addView(view);
          }
        }
        break;

      default:
        break;
      }

    this.layoutSubviews();
    }

  /**
   * private
   */
  private void removeContentView()
    {
    // Removing the container alone would leave the labels inside it, so they are detached
    // separately below.
    final View view = this.contentView;

    if (null != view)
      {
      this.removeView(view);
      this.contentView = null;
      }

    // The labels are reused by the next style, so they leave the old container too.
    TableViewCell.detachFromParent(this.titleLabel);
    TableViewCell.detachFromParent(this.detailLabel);
    }

  /**
   * private
   * @param view
   */
  private static void detachFromParent(final View view)
    {
    // ViewGroup.addView throws IllegalStateException for a child that still has a parent, which is
    // why this runs before a label is put in a new container; a null or parentless view is left as
    // is.
    if (null != view && view.getParent() instanceof ViewGroup)
      {
      ((ViewGroup) view.getParent()).removeView(view);
      }
    }

  /**
   * private
   */
  private void updateDetailVisibility()
    {
    // Does nothing until the detail label exists. Only Subtitle hides it: a null or empty detail
    // there becomes GONE so the title stands alone, while every other style shows it.
    if (null != this.detailLabel)
      {
      int visibility = View.VISIBLE;

      if (this.style == TableViewCell.CellStyle.Subtitle)
        {
        final CharSequence text = this.detailLabel.getText();

        if (null == text || text.length() == 0)
          {
          visibility = View.GONE;
          }
        }

      final ThemedTextView label = this.detailLabel;

      if (label.getVisibility() != visibility)
        {
        label.setVisibility(visibility);
        }
      }
    }

  /**
   * private
   */
  void layoutSubviews()
    {
    final View image = this.imageView;
    final View accessory = this.accessoryView;

    if (null != image)
      {
      final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      
      // The image gets a right margin only when it is the only child; otherwise the content's left
      // inset provides the gap.
      final boolean alone = (null == this.contentView) && (null == accessory);
      final int inset = TableViewCell.horizontalInset;

      params.setMargins(inset, 0, alone ? inset : 0, 0);

      image.setLayoutParams(params);
      }

    if (null != this.contentView)
      {
      final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);

      final TableViewCell.CellStyle cellStyle = this.style;

      // Content gets an 8dp inset on both sides unless it is a caller's view in ContentView style
      // with no image or accessory. For example, a ContentView cell with an accessory gets insets,
      // while a ContentView cell alone gets 0 margins and spans the full width.
      if ((null != image) || (null != accessory) || (cellStyle != TableViewCell.CellStyle.ContentView))
        {
        final int inset = TableViewCell.horizontalInset;

        params.setMargins(inset, 0, inset, 0);
        }

      // Content is anchored between image and accessory by their ids, so both need ids set before
      // they are added.
      if ((null != image) && (null != accessory))
        {
        params.addRule(RelativeLayout.RIGHT_OF, image.getId());
        params.addRule(RelativeLayout.LEFT_OF, accessory.getId());
        }
      else
        {
        if (null != image)
          {
          params.addRule(RelativeLayout.RIGHT_OF, image.getId());
          }
        else if (null != accessory)
          {
          params.addRule(RelativeLayout.LEFT_OF, accessory.getId());
          }
        }

      this.contentView.setLayoutParams(params);
      }

    if (null != accessory)
      {
      final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      // Mirrors the image rule: a left margin only when the accessory is alone in the row.
      final boolean alone = (null == this.contentView) && (null == image);
      final int inset = TableViewCell.horizontalInset;
      params.setMargins(alone ? inset : 0, 0, inset, 0);

      accessory.setLayoutParams(params);
      }
    }

  /**
   * @param black
   */
  void setColorBlack(final boolean black)
    {
    // Only the background changes here; the labels keep their colours until updateTitleColor,
    // updateDetailColor or setStyle runs.
    this.blackBackground = black;
    this.setBackgroundColor(black ? TableViewCell.blackBackgroundColor : TableViewCell.backgroundColor);
    }

  void reset()
    {
    this.onReset();
    }

  /**
   * @param type
   */
  void setAccessoryType(final TableViewCell.AccessoryType type)
    {
    // Nothing happens when the type is unchanged, even if setAccessoryView has since placed a
    // different view.
    if (this.accessoryType != type)
      {
      final View view = this.accessoryView;

      if (null != view)
        {
        this.removeView(view);

        this.accessoryView = null;
        }

      this.accessoryType = type;

      final TableViewCell.AccessoryType checkmark = AccessoryType.Checkmark;

      // Only Checkmark and Xmark build a view, a tinted icon image; every other type leaves the
      // cell without an accessory view.
      final boolean isMark = (type == checkmark) || (type == TableViewCell.AccessoryType.Xmark);
      
      if (isMark)
        {
        final Context context = this.getCellContext();

        if (null != context)
          {
          final ImageView image = new ImageView(context);

          final boolean isCheckmark = (type == checkmark);
          final String iconName = isCheckmark ? "icon_accessory_checkmark.png" : "icon_accessory_xmark.png";
          final int tint = ColorRes.accessoryTint;
          final Drawable drawable = AppUtils.tintedImage(iconName, tint);

          image.setImageDrawable(drawable);

          this.accessoryView = image;

          image.setId(TableViewCell.accessoryViewId);

          this.addView(image);

          this.layoutSubviews();
          }
        }
      }
    }

  /**
   * @param type
   */
  void setEditingAccessoryType(final AccessoryType type)
    {
    }

  /**
   * @param view
   */
  void setAccessoryView(final View view)
    {
    // Passing null just removes the accessory; layoutSubviews runs either way, so the content
    // gains or loses its LEFT_OF rule.
    final View current = this.accessoryView;

    if (null != current)
      {
      this.removeView(current);
      }

    this.accessoryView = view;

    if (null != view)
      {
      // A view without an id gets the shared accessory id so LEFT_OF can refer to it; an id set
      // by the caller is kept.
      if (view.getId() == View.NO_ID)
        {
        view.setId(TableViewCell.accessoryViewId);
        }

      this.addView(view);
      }

    this.layoutSubviews();
    }

  /**
   * @param view
   */
  void setContentView(final View view)
    {
    // Skips the rebuild when this exact view is already the content in ContentView style; in every
    // other case the current content is torn down first.
    if (this.style != TableViewCell.CellStyle.ContentView || this.contentView != view)
      {
      this.removeContentView();

      if (null != view)
        {
        if (view.getId() == View.NO_ID)
          {
          view.setId(TableViewCell.contentViewId);
          }
        }

      // Assigned before rebuildContent because its ContentView branch adds whatever view this
      // field holds; a null view leaves the cell without content.
      this.contentView = view;
      this.style = TableViewCell.CellStyle.ContentView;
      this.rebuildContent();
      }
    }

  /**
   * @param text
   */
  void setDetailText(final CharSequence text)
    {
    // Creates the detail label on first use. In Default or ContentView style that label is never
    // placed in the cell, and in Subtitle an empty text hides it.
    this.getDetailLabel().setText(text);
    this.updateDetailVisibility();
    }

  /**
   * @param drawable
   */
  void setImage(final Drawable drawable)
    {
    // The first call creates the image view and re-lays out, so the content moves to the right of
    // the image.
    this.getImageView().setImageDrawable(drawable);
    }

  /**
   * @param color
   */
  void setImageColorFilter(final int color)
    {
    this.getImageView().setColorFilter(color);
    }

  /**
   * @param selectionStyle
   */
  void setSelectionStyle(final SelectionStyle selectionStyle)
    {
    this.selectionStyle = selectionStyle;
    }

  /**
   * @param cellStyle
   */
  void setStyle(final CellStyle cellStyle)
    {
    // Fonts and colours are reapplied after the rebuild because they depend on style. For example,
    // Default to Value2 takes the title from size 17 to 12 and from the primary to the secondary
    // colour.
    if (this.style != cellStyle)
      {
      this.removeContentView();
      this.style = cellStyle;
      this.rebuildContent();

      if (null != this.titleLabel)
        {
        this.applyTitleFont();
        this.updateTitleColor();
        }

      if (null != this.detailLabel)
        {
        this.updateDetailVisibility();
        this.resetDetailFont();
        this.updateDetailColor();
        }
      }
    }

  /**
   * @param tableStyle
   */
  void setTableViewStyle(final TableView.TableStyle tableStyle)
    {
    if (this.tableViewStyle != tableStyle)
      {
      this.tableViewStyle = tableStyle;
      }
    }

  /**
   * @param text
   */
  void setText(final CharSequence text) { this.getTitleLabel().setText(text); }

  /**
   * Not supported; always throws.
   *
   * @param alignment
   */
  @Override
  public void setTextAlignment(int alignment)
    {
    throw new AppException("UITableViewCell setTextAlignment");
    }

  /**
   * Uses the app's default text colour rather than the style-based one that updateTitleColor
   * picks.
   */
  void resetTitleColor() { this.setTextColor(AppUtils.defaultTextColor()); }

  /**
   * @param color
   */
  void setTextColor(int color) { this.getTitleLabel().setTextColor(color); }

  /**
   * For example, a Value3 cell with a black background gets secondaryTextOnDark as its title
   * colour.
   */
  void updateTitleColor() { this.setTextColor(this.blackBackground ? TableViewCell.highlightedTitleColor(this.style) : TableViewCell.normalTitleColor(this.style)); }

  /**
   * Light weight at the style's title size, while applyTitleFont uses the regular weight.
   */
  void resetTitleFont() { this.setTextFont(TableViewCell.lightTitleFont(this.style)); }

  /**
   * @param font
   */
  void setTextFont(final FontStyle font) { this.getTitleLabel().setStyle(font); }

  /**
   * private
   *
   * @param font
   */
  private void setDetailFont(final FontStyle font) { this.getDetailLabel().setStyle(font); }

  void resetDetailFont() { this.setDetailFont(TableViewCell.detailFont(this.style)); }

  void applyBoldDetailFont() { this.setDetailFont(TableViewCell.boldDetailFont(this.style)); }

  /**
   * private
   *
   * @param color
   */
  private void setDetailTextColor(int color) { this.getDetailLabel().setTextColor(color); }

  /**
   * private
   */
  private void updateDetailColor() { this.setDetailTextColor(this.blackBackground ? TableViewCell.highlightedDetailColor(this.style) : TableViewCell.normalDetailColor(this.style)); }

  void applyBoldTitleFont() { this.setTextFont(TableViewCell.boldTitleFont(this.style)); }

  /**
   * Same value as normalDetailColor and ignores blackBackground.
   */
  static int detailTextColor(final CellStyle cellStyle) { return normalDetailColor(cellStyle); }

  void resetDetailStyle() { this.resetDetailFont(); this.updateDetailColor(); }

  /**
   * Shows the detail in the title's colour faded, for a value that is not set.
   */
  void dimDetailText() { this.setDetailTextColor(ThemeColors.unselectedColor); }

  /**
   * A row of a locked feature shows faded; its tap still goes to the table (which offers the
   * upgrade). markEnabled undoes it on a reused cell.
   */
  void markDisabled() { this.setAlpha(0.4f); }

  void markEnabled() { this.setAlpha(1.0f); }

  void applyTitleFont() { this.setTextFont(TableViewCell.titleFont(this.style)); }

  /**
   * @param gravity
   */
  void setTextGravity(int gravity) { this.getTitleLabel().setGravity(gravity); }

  /**
   * @param hint
   */
  void setTextHint(CharSequence hint) { this.getTitleLabel().setHint(hint); }

  /**
   * @param listener
   */
  void setTextOnClickListener(View.OnClickListener listener) { this.getTitleLabel().setOnClickListener(listener); }

  /**
   * @param listener
   */
  void setTextOnLongClickListener(View.OnLongClickListener listener) { this.getTitleLabel().setOnLongClickListener(listener); }

  /**
   * Standalone frame row holding a 28dp square ProgressBar; it does not extend TableViewCell.
   */
  static final class SpinnerCell extends SafeFrameLayout
    {
    /**
     * @param context
     */
    SpinnerCell(final Context context)
      {
      super(context);

      this.addSpinner(context);
      }

    /**
     * @param context
     */
    private void addSpinner(final Context context)
      {
      final ProgressBar bar = new ProgressBar(context);

      final int size = AppUtils.dpToPx(28f);

      final FrameLayout.LayoutParams layoutParams
        = new FrameLayout.LayoutParams(size, size);

      this.addView(bar, layoutParams);      
      }
    }

  /**
   * @return the context held weakly by this cell, or null
   */
  Context getCellContext()
    {
    // Null once the context has been collected, which makes the lazy view getters create nothing.
    final WeakReference ref = this.contextRef;
    final Context context = (null != ref) ? (Context) ref.get() : null;
    return context;
    }

  AccessoryType getAccessoryType()
    {
    return this.accessoryType;
    }

  View getAccessoryView()
    {
    return this.accessoryView;
    }

  View getContentView()
    {
    return this.contentView;
    }
  }
