/*
 * Shows a grid of run statistics. Each of twelve cells is a label, a value and a unit text view
 * stacked in one column slot. initialize builds the cell list and setCellMetric gives each cell a
 * metric and a colour. onAttachedToWindow creates the text views and replays the last requested
 * update mode; onSizeChanged picks the grid size, and onLayout sizes the fonts and places the
 * views. The start and stop methods register or unregister dataListener with StatsRefresher. Its
 * callbacks format a value for one metric and pass label, value and unit to setCell, which writes
 * every cell showing that metric.
 */
package com.lanteza.meter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Implements the PaneController update modes through startContinuous, startOnce, startOnlyOnce and
 * stopUpdates. While the view is detached, these only record the mode; onAttachedToWindow replays
 * it later.
 */
final class RunDataGrid extends ViewGroup implements PaneController {

	private final int backgroundColor = ThemeColors.cellBackground;
	private final int textColor = ThemeColors.cellText;
	/**
	 * Holds Cell objects. initialize fills it with twelve, and attach, detach and layout index it
	 * from 0 to 11, so initialize must run before the view is attached.
	 */
	private ArrayList cells;
	/**
	 * Rows and columns come from the provider. The value is set on each size change and cleared on
	 * detach; while it is null, onLayout returns without placing anything.
	 */
	private StatsPane.GridSize gridLayout;
	/**
	 * Short time formatter, created on attach and cleared on detach. formatTimeParts reads it, so
	 * onLocation needs the view to be attached.
	 */
	private DateFormat timeFormat;
	/**
	 * Font styles rebuilt by updateTextSizes on the first layout after an attach or size change.
	 * primaryStyle is used for labels and units; setCell picks secondary, short or long for values
	 * by text length.
	 */
	private FontStyle primaryStyle;
	private FontStyle secondaryStyle;
	private FontStyle shortStyle;
	private FontStyle longStyle;
	/**
	 * True after an attach or size change, until onLayout has rebuilt the styles and set cell
	 * visibility once.
	 */
	private boolean needsLayout;
	/**
	 * The context is held weakly. Once it is cleared, the create methods return null and
	 * updateTextSizes does nothing.
	 */
	private WeakReference contextRef;
	/**
	 * Downward offset in pixels added to each value box; initialize sets it from 2dp.
	 */
	private int padding;
	/**
	 * Last mode asked for through the PaneController methods. It survives detaching and is
	 * replayed on attach; it starts as null, which the replay ignores.
	 */
	private RecordingMode updateMode;
	private boolean attached;
	/**
	 * Set by a start request while attached and reset on every attach. Because of this,
	 * startOnlyOnce refreshes at most once per attachment.
	 */
	private boolean updateRequested;
	/**
	 * StatsPane supplying the text size and grid size. initialize sets it, so it must run before
	 * any size change or layout.
	 */
	private StatsPane provider;

	RunDataGrid(Context context) {
		super(context);
		this.storeContext(context);
	}

	/**
	 * Derives slot sizes from the stopwatch view's size and the grid size for the provider's text
	 * size. Example: view height 1000 with 2 columns gives floor(500) - round(25) = 475, and view
	 * width 600 with 3 rows gives floor(200) - round(6) = 194. The first value becomes
	 * GridMetrics.columnWidth, the second rowHeight, and the gap fraction is fixed at 0.2.
	 */
	private GridMetrics computeGridMetrics() {
		double viewHeight = StopwatchView.getViewHeight();
		double viewWidth = StopwatchView.getViewWidth();
		StatsPane.GridSize size = StatsPane.gridSizeFor(this.provider.getTextSize());
		return new GridMetrics(Math.floor(viewHeight / ((double)size.getCols())) - ((double)Math.round(viewHeight * 0.025)), Math.floor(viewWidth / ((double)size.getRows())) - ((double)Math.round(viewWidth * 0.01)), 0.2);
	}

	/**
	 * Returns null when no reference was stored or the referenced context has been collected.
	 */
	private Context getLiveContext() {
		Reference ref = this.contextRef;
		return ref != null ? (Context)ref.get() : null;
	}

	/**
	 * Builds an end-aligned text view that wraps instead of scrolling sideways, in the theme
	 * colours, with empty text, and adds it as a child. It returns null without a live context;
	 * onLayout checks for null and tries again on later layouts.
	 */
	private ThemedTextView createUnitView() {
		Context context = this.getLiveContext();
		if(context == null) {
			return null;
		}
		ThemedTextView view = new ThemedTextView(context);
		view.setTextColor(this.textColor);
		view.setBackgroundColor(this.backgroundColor);
		view.setGravity(Gravity.END);
		view.setHorizontallyScrolling(false);
		view.setText("");
		this.addView(view);
		return view;
	}

	/**
	 * Same setup as the unit view except that no text is set. onAttachedToWindow recolours the
	 * result with the cell's own colour.
	 */
	private ThemedTextView createValueView() {
		Context context = this.getLiveContext();
		if(context == null) {
			return null;
		}
		ThemedTextView view = new ThemedTextView(context);
		view.setTextColor(this.textColor);
		view.setBackgroundColor(this.backgroundColor);
		view.setGravity(Gravity.END);
		view.setHorizontallyScrolling(false);
		this.addView(view);
		return view;
	}

	/**
	 * Built the same way as unit views. onLayout later gives label and unit views the same
	 * primaryStyle.
	 */
	private ThemedTextView createLabelView() {
		Context context = this.getLiveContext();
		if(context == null) {
			return null;
		}
		ThemedTextView view = new ThemedTextView(context);
		view.setTextColor(this.textColor);
		view.setBackgroundColor(this.backgroundColor);
		view.setGravity(Gravity.END);
		view.setHorizontallyScrolling(false);
		view.setText("");
		this.addView(view);
		return view;
	}

	/**
	 * Maps a grid position to a row-major list index, or -1 when the row or column is negative or
	 * past the grid size. Example: with 3 columns, row 1 column 2 gives 3 * 1 + 2 = 5.
	 */
	private int cellIndex(int row, int col) {
		if(row >= 0) {
			if(row >= this.gridLayout.getRows()) {
				return -1;
			}
			if(col >= 0) {
				if(col >= this.gridLayout.getCols()) {
					return -1;
				}

				return this.gridLayout.getCols() * row + col;
			}

			return -1;
		}

		return -1;
	}

	/**
	 * Wraps the context weakly, so this view alone does not keep it reachable.
	 */
	private void storeContext(Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	/**
	 * Rebuilds the four font styles for the current box sizes. Each style is built from a sample
	 * string with the given width and height arguments. It does nothing when the context is gone,
	 * which leaves any earlier styles in place.
	 */
	private void updateTextSizes(double labelHeight, double valueHeight, double columnWidth) {
		Context context = this.getLiveContext();
		if(context == null) {
			return;
		}
		// Light maps to LightStat and Bold to BoldStat; any other setting falls through to
		// MediumStat.
		FontVariant variant = AppUtils.stopwatchStatsTextStyle == LineWeight.Light ? FontVariant.LightStat : AppUtils.stopwatchStatsTextStyle == LineWeight.Bold ? FontVariant.BoldStat : FontVariant.MediumStat;
		// The label style gets the label box height with 0.0 width. The main value style gets
		// column width and value height. The short and long styles get only the column width, with
		// eight- and sixteen-character samples.
		this.primaryStyle = new FontStyle(variant, context, 0.0, labelHeight, "DISTANCE", -1);
		this.secondaryStyle = new FontStyle(variant, context, columnWidth, valueHeight, "4:44:44", -4);
		this.shortStyle = new FontStyle(variant, context, columnWidth, 0.0, "AAAAAAAA", -1);
		this.longStyle = new FontStyle(variant, context, columnWidth, 0.0, "AAAAAAAAAAAAAAAA", -1);
	}

	/**
	 * Linear scan of all cells; onBounds uses it to tell whether a separate stopped-time cell
	 * exists.
	 */
	private boolean hasMetric(MetricField kind) {
		for(Cell cell : (ArrayList<Cell>)this.cells) {
			if(cell.metric == kind) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Registers the listener with false. startOnce and startOnlyOnce use this path, while
	 * startContinuous passes true.
	 */
	private void refreshNow() {
		StatsRefresher.register(this.dataListener, false);
	}

	/**
	 * Writes label, value and unit into every cell whose metric equals kind. Kinds not shown in
	 * any cell are ignored.
	 */
	private void setCell(String label, String value, String unit, MetricField kind) {
		// Name-like values may be long, so they get truncated in the middle
		boolean truncated = false;
		switch(kind) {
			case CurrentIntervalName:
			case PreviousIntervalName:
			case CurrentIntervalNumber:
			case PreviousIntervalNumber:
			case CurrentIntervalRepetition:
			case Bike:
			case Shoes:
				truncated = true;
				break;
			default:
				break;
		}

		// Duplicates are allowed: two cells assigned the same metric both receive the text. The
		// matched cell's views must be non-null, which holds between attach and detach once they
		// have been created.
		for(Cell cell : (ArrayList<Cell>)this.cells) {
			if(cell.metric == kind) {
				cell.labelView.setText(label);
				cell.valueView.setText(value);
				// A null value counts as length 0, so it gets the main value style.
				int length = value != null ? value.length() : 0;
				if(truncated) {
					cell.valueView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
				// Plain values switch to the short style at nine characters. Truncated kinds use
				// three tiers: "Tempo" (5 characters) stays secondary, "Morning" (7) gets short,
				// and "Morning Tempo" (13) gets long with up to two lines.
				if(!truncated) {
					cell.valueView.setStyle(length >= 9 ? this.shortStyle : this.secondaryStyle);
				} else if(length < 7) {
					cell.valueView.setStyle(this.secondaryStyle);
				} else if(length < 10) {
					cell.valueView.setStyle(this.shortStyle);
				} else {
					cell.valueView.setStyle(this.longStyle);
					cell.valueView.setMaxLines(2);
				}

				cell.unitView.setText(unit);
			}
		}
	}

	@Override
	public void startContinuous() {
		this.updateMode = RecordingMode.Continuous;
		if(!this.attached) {
			return;
		}

		StatsRefresher.register(this.dataListener, true);
		this.updateRequested = true;
	}

	@Override
	public void startOnce() {
		// Registers for a single refresh each time it is called while attached, whatever
		// updateRequested holds.
		this.updateMode = RecordingMode.Once;
		if(!this.attached) {
			return;
		}

		this.refreshNow();
		this.updateRequested = true;
	}

	@Override
	public void startOnlyOnce() {
		// Unlike startOnce, this skips the refresh if any start request already ran since the last
		// attach.
		this.updateMode = RecordingMode.OnlyOnce;
		if(!this.attached) {
			return;
		}

		if(this.updateRequested) {
			return;
		}

		this.refreshNow();
		this.updateRequested = true;
	}

	@Override
	public void stopUpdates() {
		// Recording Stop means a later attach replays stopUpdates instead of starting refreshes.
		this.updateMode = RecordingMode.Stop;
		if(!this.attached) {
			return;
		}

		StatsRefresher.unregister(this.dataListener);
	}

	/**
	 * Creates the three views for all twelve cells, then replays updateMode. Views are created
	 * before the replay so that refreshed values have somewhere to go. Cell colours set by
	 * setCellMetric before this point are applied here.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.attached = true;

		int i;
		for(i = 0; i < 12; ++i) {
			Cell cell = (Cell)this.cells.get(i);
			cell.labelView = this.createLabelView();
			cell.valueView = this.createValueView();
			if(cell.valueView != null) {
				// createValueView may return null when the context is gone, so the colour is only
				// applied to a real view.
				cell.valueView.setTextColor(cell.color);
			}

			cell.unitView = this.createUnitView();
		}

		this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Cleared so that a replayed startOnlyOnce refreshes again after each attach.
		this.updateRequested = false;
		this.needsLayout = true;
		// Replays the stored mode now that attached is true, so the start methods pass their
		// attach checks.
		if(this.updateMode == RecordingMode.Once) {
			this.startOnce();
		}
		else if(this.updateMode == RecordingMode.OnlyOnce) {
			this.startOnlyOnce();
		}
		else if(this.updateMode == RecordingMode.Continuous) {
			this.startContinuous();
		}
		else {
			// A null mode means no update was ever requested, so nothing is registered.
			if(this.updateMode != RecordingMode.Stop) {
				return;
			}

			this.stopUpdates();
		}
	}

	/**
	 * Tears down what attach and layout built. Clearing gridLayout and the styles forces a fresh
	 * size and style pass after the next size change.
	 */
	@Override
	protected void onDetachedFromWindow() {
		this.removeAllViews();
		int i;
		for(i = 0; i < 12; ++i) {
			Cell cell = (Cell)this.cells.get(i);
			cell.labelView = null;
			cell.valueView = null;
			cell.unitView = null;
		}

		this.gridLayout = null;
		this.primaryStyle = null;
		this.secondaryStyle = null;
		this.shortStyle = null;
		this.longStyle = null;
		this.timeFormat = null;
		// Unregisters in every mode, not only Continuous, so no callback reaches cells whose views
		// are now null.
		StatsRefresher.unregister(this.dataListener);
		this.attached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Splits the free space evenly around the column and row slots, then stacks a label band, a
	 * value band and a unit band in each slot. The bands are enlarged a little and overlap.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(this.gridLayout == null) {
			return;
		}

		int rows = this.gridLayout.getRows();
		int cols = this.gridLayout.getCols();
		GridMetrics metrics = this.computeGridMetrics();
		double columnWidth = metrics.getColumnWidth();
		double rowHeight = metrics.getRowHeight();
		double gap = metrics.getGap();
		// Spacing is the leftover space divided by one more than the count, giving equal margins
		// at both edges and between slots. Example: width 1000, 2 columns of 475 gives round(50 /
		// 3) = 17; height 600, 3 rows of 194 gives round(18 / 4) = 5.
		double spacingX = Math.round((right - left - cols * columnWidth) / (cols + 1));
		double spacingY = Math.round((bottom - top - rows * rowHeight) / (rows + 1));
		// With rowHeight 194 and gap 0.2, labelHeight is round(38.8) = 39 and valueHeight is 194 -
		// 39 - 39 = 116. The label and unit bands each take labelHeight.
		double labelHeight = Math.round(gap * rowHeight);
		double valueHeight = rowHeight - labelHeight - labelHeight;
		// Boxes are enlarged beyond their bands: labels by 10% (39 becomes 42.9) and values by 30%
		// (116 becomes 150.8). The boxes are shifted so that they overlap their neighbours.
		double labelExtra = labelHeight * 0.1;
		double valueExtra = valueHeight * 0.3;
		double labelBoxHeight = labelHeight + labelExtra;
		double valueBoxHeight = valueHeight + valueExtra;
		// Styles and visibility change only after an attach or size change; later layouts just
		// reposition the views.
		if(this.needsLayout) {
			this.updateTextSizes(labelBoxHeight, valueBoxHeight, columnWidth);
			int count = this.cells.size();
			int visibleCount = rows * cols;
			int index;
			for(index = 0; index < count; ++index) {
				Cell cell = (Cell)this.cells.get(index);
				if(cell != null && cell.labelView != null && cell.valueView != null && cell.unitView != null) {
					// Cells past rows * cols are hidden with GONE. Example: a 2 by 3 grid shows
					// cells 0 to 5 and hides 6 to 11.
					if(index < visibleCount) {
						cell.labelView.setStyle(this.primaryStyle);
						cell.unitView.setStyle(this.primaryStyle);
						cell.labelView.setVisibility(View.VISIBLE);
						cell.valueView.setVisibility(View.VISIBLE);
						cell.unitView.setVisibility(View.VISIBLE);
					}
					else {
						cell.labelView.setVisibility(View.GONE);
						cell.valueView.setVisibility(View.GONE);
						cell.unitView.setVisibility(View.GONE);
					}
				}
			}

			this.needsLayout = false;
		}

		// Each visible slot is placed in row-major order, matching the index cellIndex returns.
		for(int row = 0; row < rows; ++row) {
			for(int col = 0; col < cols; ++col) {
				int cellIndex = this.cellIndex(row, col);
				Cell cell = (Cell)this.cells.get(cellIndex);
				double x = (col + 1) * spacingX + col * columnWidth;
				// Slot top equals the rows above plus one spacing gap per row up to and including
				// this one.
				double rowTop = row * rowHeight + (row + 1) * spacingY;
				double halfLabelExtra = labelExtra / 2.0;
				double labelTop = rowTop - halfLabelExtra;
				// The label box starts half its extra above the slot. Only in the first row can
				// that go negative, so it is clamped to the top edge there.
				if(row == 0 && labelTop < 0.0) {
					labelTop = 0.0;
				}

				FloatRect labelRect = FloatRect.fromDoubles(x, labelTop, columnWidth, labelBoxHeight);
				// A view that could not be made on attach is created here once the context is
				// available, so a later layout can complete the cell.
				if(cell.labelView == null) {
					cell.labelView = this.createLabelView();
				}

				if(cell.labelView != null) {
					labelRect.layoutView(cell.labelView);
				}

				double valueTop = rowTop + labelHeight;
				// The value box starts below the label band, raised by three quarters of its own
				// extra height and lowered by padding.
				FloatRect valueRect = FloatRect.fromDoubles(x, this.padding + (valueTop - 3.0 * valueExtra / 4.0), columnWidth, valueBoxHeight);
				if(cell.valueView == null) {
					cell.valueView = this.createValueView();
				}

				if(cell.valueView != null) {
					valueRect.layoutView(cell.valueView);
				}

				// The unit box sits in the band below the value, raised by half the label extra
				// like the label box.
				FloatRect unitRect = FloatRect.fromDoubles(x, valueTop + valueHeight - halfLabelExtra, columnWidth, labelBoxHeight);
				if(cell.unitView == null) {
					cell.unitView = this.createUnitView();
				}

				if(cell.unitView != null) {
					unitRect.layoutView(cell.unitView);
				}
			}
		}
	}

	/**
	 * Fetches a fresh grid size and flags the next layout to rebuild styles and visibility for it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.gridLayout = this.provider.computeGridSize();
		this.needsLayout = true;
	}

	/**
	 * Stores the provider, paints the background dark or light to match the stopwatch setting,
	 * creates twelve empty cells and converts the padding. It must run before attach, layout or
	 * setCellMetric.
	 */
	void initialize(StatsPane pane) {
		this.provider = pane;
		int color;
		if(StopwatchSettings.isBlackBackground()) {
			color = ThemeColors.darkBackground;
		}
		else {
			color = ThemeColors.lightBackground;
		}

		this.setBackgroundColor(color);
		this.cells = new ArrayList();
		int i;
		for(i = 0; i < 12; ++i) {
			this.cells.add(new Cell());
		}

		this.padding = AppUtils.dpToPx(2f);
	}

	/**
	 * Assigns a metric and a resolved colour to one cell; indexes outside 0 to 11 are ignored. The
	 * colour reaches the value view on the next attach.
	 */
	void setCellMetric(MetricField kind, ColorChoice colorChoice, int index) {
		if(index >= 0) {
			if(index >= this.cells.size()) {
				return;
			}

			Cell cell = (Cell)this.cells.get(index);
			cell.metric = kind;
			cell.color = StatField.colorFor(colorChoice, StopwatchSettings.isBlackBackground(), DeviceKind.Phone);
		}
	}

	/**
	 * One grid slot. The views exist only while attached, and the metric defaults to None until
	 * assigned.
	 */
	private static class Cell {
		ThemedTextView labelView;
		ThemedTextView valueView;
		ThemedTextView unitView;
		int color;
		MetricField metric;

		Cell() {
			super();
			this.metric = MetricField.None;
		}
	}

	/**
	 * Immutable slot sizes in pixels, plus the fraction of the row height that goes to each label
	 * band.
	 */
	private static class GridMetrics {
		private final double columnWidth;
		private final double rowHeight;
		private final double gap;

		GridMetrics(double columnWidth, double rowHeight, double gap) {
			super();
			this.columnWidth = columnWidth;
			this.rowHeight = rowHeight;
			this.gap = gap;
		}

		double getGap() {
			return this.gap;
		}

		double getRowHeight() {
			return this.rowHeight;
		}

		double getColumnWidth() {
			return this.columnWidth;
		}
	}

	/**
	 * Receives metric updates from StatsRefresher and routes each to setCell. Most handlers use
	 * the page type label as the unit when AppUtils.pageTypeFor(kind) is not None, and a
	 * metric-specific unit otherwise.
	 */
	private final MetricListener dataListener = new MetricListener() {
		// Splits the short time at whitespace into time and suffix. Depending on locale, "7:05 PM"
		// becomes "7:05" and "PM", while "19:05" becomes "19:05" and an empty suffix. Parts after
		// the second are dropped.
		private TimeParts formatTimeParts(Timestamp timestamp) {
			String formatted = RunDataGrid.this.timeFormat.format(timestamp);
			String[] parts = formatted.split("\\s+");
			String time = parts.length > 1 ? parts[0] : formatted;
			String suffix = parts.length > 1 ? parts[1] : "";
			return new TimeParts(time, suffix);
		}

		// Formats the absolute distance, then adds a sign itself. Negatives become 0 unless
		// allowNegative is set, and a plus appears only for positive values when showPlus is set.
		private String formatSignedDistance(double distance, DistanceUnit unit, boolean allowNegative, boolean showPlus) {
			if(!allowNegative && distance < 0.0) {
				distance = 0.0;
			}
			String text = AppUtils.formatDistance(unit, distance < 0.0 ? -distance : distance, false, false, false);
			// A value whose formatted text has no non-zero digit is treated as zero, so it gets no
			// sign and "-0.00" cannot appear.
			if(!AppUtils.hasNonZeroDigit(text)) {
				distance = 0.0;
			}
			if(distance > 0.0 && showPlus) {
				text = "+".concat(text);
			}
			else if(distance < 0.0) {
				text = "-".concat(text);
			}
			return text;
		}

		// Clamps negatives to 0 unless allowNegative is set, then hands the value to
		// formatMinorDistance.
		private String formatMinorDistanceValue(double distance, DistanceUnit unit, boolean allowNegative) {
			return AppUtils.formatMinorDistance(unit, !allowNegative && distance < 0.0 ? 0.0 : distance, false, false);
		}

		// Formats through AppUtils.formatSpeed; onSummaryEnd and onTotals use it.
		private String formatDistanceValue(double speed, DistanceUnit unit) {
			return AppUtils.formatSpeed(unit, speed, false);
		}

		// Formats through AppUtils.formatClimbSpeed; onSpeedChanged uses it.
		private String formatSpeedValue(double speed, DistanceUnit unit) {
			return AppUtils.formatClimbSpeed(unit, speed, false);
		}

		// Formats a seconds count as a time with the same sign handling as formatSignedDistance.
		// Example: -75 with allowNegative and showPlus formats 75 and then adds a minus.
		private String formatSignedAngle(double seconds, boolean allowNegative, boolean showPlus) {
			if(!allowNegative && seconds < 0.0) {
				seconds = 0.0;
			}
			// Durations beyond 99:59:59 are shown as zero
			if(seconds > 359999.0 || seconds < -359999.0) {
				seconds = 0.0;
			}
			String text = TimeFormat.format(seconds < 0.0 ? -seconds : seconds, false);
			// A time that formats with no non-zero digit is shown unsigned, as with distances.
			if(!AppUtils.hasNonZeroDigit(text)) {
				seconds = 0.0;
			}
			if(seconds > 0.0 && showPlus) {
				text = "+".concat(text);
			}
			else if(seconds < 0.0) {
				text = "-".concat(text);
			}
			return text;
		}

		// Maps a metric to its localized label. The plain, split, trailing-split and interval
		// variants of a measure share one label.
		private String labelFor(MetricField kind) {
			String label;
			switch(kind) {
				case CurrentIntervalName:
				case PreviousIntervalName:
					label = AppUtils.localized("intervalRunViewLabel");
					break;
				case CurrentIntervalNumber:
				case PreviousIntervalNumber:
					label = AppUtils.localized("intervalNumberRunViewLabel");
					break;
				case CurrentIntervalRepetition:
					label = AppUtils.localized("intervalRepetitionRunViewLabel");
					break;
				case Bike:
					label = AppUtils.localized("bikeRunViewLabel");
					break;
				case Shoes:
					label = AppUtils.localized("shoesRunViewLabel");
					break;
				case RunTime:
				case CurrentSplitRunTime:
				case PreviousSplitRunTime:
				case TrailingSplitRunTime:
				case CurrentIntervalRunTime:
				case PreviousIntervalRunTime:
					// Run-time kinds take their label from the current activity's key format
					// rather than a fixed string.
					label = RunModel.getCurrentActivity().formatActivityKey("%sTimeUpper");
					break;
				case StoppedTime:
				case CurrentSplitStoppedTime:
				case PreviousSplitStoppedTime:
				case TrailingSplitStoppedTime:
				case CurrentIntervalStoppedTime:
				case PreviousIntervalStoppedTime:
					label = AppUtils.localized("stoppedTimeRunViewLabel");
					break;
				case Distance:
				case CurrentSplitDistance:
				case PreviousSplitDistance:
				case TrailingSplitDistance:
				case CurrentIntervalDistance:
				case PreviousIntervalDistance:
					label = AppUtils.localized("distanceRunViewLabel");
					break;
				case RemainingDistance:
				case RemainingTime:
				case CurrentSplitRemainingDistance:
				case CurrentSplitRemainingTime:
				case CurrentIntervalRemainingDistance:
				case CurrentIntervalRemainingTime:
					label = AppUtils.localized("remainingRunViewLabel");
					break;
				case Elevation:
					label = AppUtils.localized("elevationRunViewLabel");
					break;
				case Calories:
				case CurrentSplitCalories:
				case PreviousSplitCalories:
				case TrailingSplitCalories:
				case CurrentIntervalCalories:
				case PreviousIntervalCalories:
					// The calories kinds switch label with the useCalories setting, matching the
					// unit chosen in onTick and onSplit.
					label = AppUtils.useCalories ? AppUtils.localized("caloriesRunViewLabel") : AppUtils.localized("energyBurnRunViewLabel");
					break;
				case Ascent:
				case CurrentSplitAscent:
				case PreviousSplitAscent:
				case TrailingSplitAscent:
				case CurrentIntervalAscent:
				case PreviousIntervalAscent:
					label = AppUtils.localized("ascentRunViewLabel");
					break;
				case FromCompetitorsTime:
				case FromCompetitorsDistance:
					label = AppUtils.localized("fromCompetitorsRunViewLabel");
					break;
				case Descent:
				case CurrentSplitDescent:
				case PreviousSplitDescent:
				case TrailingSplitDescent:
				case CurrentIntervalDescent:
				case PreviousIntervalDescent:
					label = AppUtils.localized("descentRunViewLabel");
					break;
				case Grade:
					label = AppUtils.localized("gradeRunViewLabel");
					break;
				case Speed:
					label = AppUtils.localized("speedRunViewLabel");
					break;
				case Pace:
					label = AppUtils.localized("paceRunViewLabel");
					break;
				case AverageSpeed:
				case CurrentSplitAverageSpeed:
				case PreviousSplitAverageSpeed:
				case TrailingSplitAverageSpeed:
				case CurrentIntervalAverageSpeed:
				case PreviousIntervalAverageSpeed:
					label = AppUtils.localized("averageSpeedRunViewLabel");
					break;
				case AveragePace:
				case CurrentSplitAveragePace:
				case PreviousSplitAveragePace:
				case TrailingSplitAveragePace:
				case CurrentIntervalAveragePace:
				case PreviousIntervalAveragePace:
					label = AppUtils.localized("averagePaceRunViewLabel");
					break;
				case FastestSpeed:
				case CurrentSplitFastestSpeed:
				case PreviousSplitFastestSpeed:
				case TrailingSplitFastestSpeed:
				case CurrentIntervalFastestSpeed:
				case PreviousIntervalFastestSpeed:
					label = AppUtils.localized("fastestSpeedRunViewLabel");
					break;
				case FastestPace:
				case CurrentSplitFastestPace:
				case PreviousSplitFastestPace:
				case TrailingSplitFastestPace:
				case CurrentIntervalFastestPace:
				case PreviousIntervalFastestPace:
					label = AppUtils.localized("fastestPaceRunViewLabel");
					break;
				case Direction:
					label = AppUtils.localized("directionRunViewLabel");
					break;
				case TotalTime:
					label = AppUtils.localized("totalTimeRunViewLabel");
					break;
				case ArrivalTime:
					label = AppUtils.localized("arrivalTimeRunViewLabel");
					break;
				case HeartRate:
					label = AppUtils.localized("heartRateRunViewLabel");
					break;
				case AverageHeartRate:
				case CurrentSplitAverageHeartRate:
				case PreviousSplitAverageHeartRate:
				case TrailingSplitAverageHeartRate:
				case CurrentIntervalAverageHeartRate:
				case PreviousIntervalAverageHeartRate:
					label = AppUtils.localized("avgHeartRateRunViewLabel");
					break;
				case MaximumHeartRate:
				case CurrentSplitMaximumHeartRate:
				case PreviousSplitMaximumHeartRate:
				case TrailingSplitMaximumHeartRate:
				case CurrentIntervalMaximumHeartRate:
				case PreviousIntervalMaximumHeartRate:
					label = AppUtils.localized("maxHeartRateRunViewLabel");
					break;
				case CycleCadence:
					label = AppUtils.localized("cycleCadenceRunViewLabel");
					break;
				case AverageCycleCadence:
				case CurrentSplitAverageCycleCadence:
				case PreviousSplitAverageCycleCadence:
				case TrailingSplitAverageCycleCadence:
				case CurrentIntervalAverageCycleCadence:
				case PreviousIntervalAverageCycleCadence:
					label = AppUtils.localized("avgCycleCadenceRunViewLabel");
					break;
				case MaximumCycleCadence:
				case CurrentSplitMaximumCycleCadence:
				case PreviousSplitMaximumCycleCadence:
				case TrailingSplitMaximumCycleCadence:
				case CurrentIntervalMaximumCycleCadence:
				case PreviousIntervalMaximumCycleCadence:
					label = AppUtils.localized("maxCycleCadenceRunViewLabel");
					break;
				case StepCadence:
					label = AppUtils.localized("stepCadenceRunViewLabel");
					break;
				case AverageStepCadence:
				case CurrentSplitAverageStepCadence:
				case PreviousSplitAverageStepCadence:
				case TrailingSplitAverageStepCadence:
				case CurrentIntervalAverageStepCadence:
				case PreviousIntervalAverageStepCadence:
					label = AppUtils.localized("avgStepCadenceRunViewLabel");
					break;
				case MaximumStepCadence:
				case CurrentSplitMaximumStepCadence:
				case PreviousSplitMaximumStepCadence:
				case TrailingSplitMaximumStepCadence:
				case CurrentIntervalMaximumStepCadence:
				case PreviousIntervalMaximumStepCadence:
					label = AppUtils.localized("maxStepCadenceRunViewLabel");
					break;
				case Steps:
				case CurrentSplitSteps:
				case PreviousSplitSteps:
				case TrailingSplitSteps:
				case CurrentIntervalSteps:
				case PreviousIntervalSteps:
					label = AppUtils.localized("stepsRunViewLabel");
					break;
				case Power:
					label = AppUtils.localized("powerRunViewLabel");
					break;
				case PowerBalance:
					label = AppUtils.localized("powerBalanceRunViewLabel");
					break;
				case AveragePowerBalance:
				case CurrentSplitAveragePowerBalance:
				case PreviousSplitAveragePowerBalance:
				case TrailingSplitAveragePowerBalance:
				case CurrentIntervalAveragePowerBalance:
				case PreviousIntervalAveragePowerBalance:
					label = AppUtils.localized("avgPowerBalanceRunViewLabel");
					break;
				case PowerOutput:
				case CurrentSplitPowerOutput:
				case PreviousSplitPowerOutput:
				case TrailingSplitPowerOutput:
				case CurrentIntervalPowerOutput:
				case PreviousIntervalPowerOutput:
					label = AppUtils.localized("powerOutputRunViewLabel");
					break;
				case AveragePower:
				case CurrentSplitAveragePower:
				case PreviousSplitAveragePower:
				case TrailingSplitAveragePower:
				case CurrentIntervalAveragePower:
				case PreviousIntervalAveragePower:
					label = AppUtils.localized("avgPowerRunViewLabel");
					break;
				case MaximumPower:
				case CurrentSplitMaximumPower:
				case PreviousSplitMaximumPower:
				case TrailingSplitMaximumPower:
				case CurrentIntervalMaximumPower:
				case PreviousIntervalMaximumPower:
					label = AppUtils.localized("maxPowerRunViewLabel");
					break;
				case AdjustedPower:
				case CurrentSplitAdjustedPower:
				case PreviousSplitAdjustedPower:
				case TrailingSplitAdjustedPower:
				case CurrentIntervalAdjustedPower:
				case PreviousIntervalAdjustedPower:
					label = AppUtils.localized("adjustedPowerRunViewLabel");
					break;
				case PowerVariability:
				case CurrentSplitPowerVariability:
				case PreviousSplitPowerVariability:
				case TrailingSplitPowerVariability:
				case CurrentIntervalPowerVariability:
				case PreviousIntervalPowerVariability:
					label = AppUtils.localized("powerVariabilityRunViewLabel");
					break;
				case PowerIntensity:
				case CurrentSplitPowerIntensity:
				case PreviousSplitPowerIntensity:
				case TrailingSplitPowerIntensity:
				case CurrentIntervalPowerIntensity:
				case PreviousIntervalPowerIntensity:
					label = AppUtils.localized("powerIntensityRunViewLabel");
					break;
				case PowerScore:
				case CurrentSplitPowerScore:
				case PreviousSplitPowerScore:
				case TrailingSplitPowerScore:
				case CurrentIntervalPowerScore:
				case PreviousIntervalPowerScore:
					label = AppUtils.localized("powerScoreRunViewLabel");
					break;
				case PeakPower20Sec:
				case PeakPower1Min:
				case PeakPower5Min:
				case PeakPower10Min:
				case PeakPower20Min:
				case PeakPower1Hr:
					label = AppUtils.localized("peakPowerRunViewLabel");
					break;
				case AveragePower3Sec:
				case AveragePower20Sec:
				case AveragePower1Min:
				case AveragePower5Min:
				case AveragePower10Min:
				case AveragePower20Min:
				case AveragePower1Hr:
					label = AppUtils.localized("avgPowerRunViewLabel");
					break;
				case FromBestTime:
				case FromBestDistance:
					label = AppUtils.localized("fromBestRunViewLabel");
					break;
				case FromMedianTime:
				case FromMedianDistance:
					label = AppUtils.localized("fromMedianRunViewLabel");
					break;
				case FromWorstTime:
				case FromWorstDistance:
					label = AppUtils.localized("fromWorstRunViewLabel");
					break;
				case ClockTime:
					label = AppUtils.localized("clockRunViewLabel");
					break;
				case ClimbSpeed:
					label = AppUtils.localized("climbSpeedRunViewLabel");
					break;
				case ClimbSpeedQuantum:
					label = AppUtils.localized("climbSpeedQuantumRunViewLabel");
					break;
				case BadGPSTime:
					label = AppUtils.localized("badGPSTimeRunViewLabel");
					break;
				case BatteryUsage:
					label = AppUtils.localized("batteryUsageRunViewLabel");
					break;
				case BatteryLevel:
					label = AppUtils.localized("batteryLevelRunViewLabel");
					break;
				case WheelRPM:
					label = AppUtils.localized("wheelRPMRunViewLabel");
					break;
				case WheelRevs:
					label = AppUtils.localized("wheelRevsRunViewLabel");
					break;
				case CrankRevs:
					label = AppUtils.localized("crankRevsRunViewLabel");
					break;
				case OdometerAll:
				case ActivityTypeOdometerAll:
				case ActivityOdometerAll:
				case RouteOdometerAll:
					label = AppUtils.localized("odometerAllRunViewLabel");
					break;
				case OdometerThisYear:
				case ActivityTypeOdometerThisYear:
				case ActivityOdometerThisYear:
				case RouteOdometerThisYear:
					label = AppUtils.localized("odometerThisYearRunViewLabel");
					break;
				case OdometerLastYear:
				case ActivityTypeOdometerLastYear:
				case ActivityOdometerLastYear:
				case RouteOdometerLastYear:
					label = AppUtils.localized("odometerLastYearRunViewLabel");
					break;
				case OdometerThisMonth:
				case ActivityTypeOdometerThisMonth:
				case ActivityOdometerThisMonth:
				case RouteOdometerThisMonth:
					label = AppUtils.localized("odometerThisMonthRunViewLabel");
					break;
				case OdometerLastMonth:
				case ActivityTypeOdometerLastMonth:
				case ActivityOdometerLastMonth:
				case RouteOdometerLastMonth:
					label = AppUtils.localized("odometerLastMonthRunViewLabel");
					break;
				case OdometerThisWeek:
				case ActivityTypeOdometerThisWeek:
				case ActivityOdometerThisWeek:
				case RouteOdometerThisWeek:
					label = AppUtils.localized("odometerThisWeekRunViewLabel");
					break;
				case OdometerLastWeek:
				case ActivityTypeOdometerLastWeek:
				case ActivityOdometerLastWeek:
				case RouteOdometerLastWeek:
					label = AppUtils.localized("odometerLastWeekRunViewLabel");
					break;
				case OdometerToday:
				case ActivityTypeOdometerToday:
				case ActivityOdometerToday:
				case RouteOdometerToday:
					label = AppUtils.localized("odometerTodayRunViewLabel");
					break;
				case OdometerYesterday:
				case ActivityTypeOdometerYesterday:
				case ActivityOdometerYesterday:
				case RouteOdometerYesterday:
					label = AppUtils.localized("odometerYesterdayRunViewLabel");
					break;
				case Temperature:
					label = AppUtils.localized("temperatureRunViewLabel");
					break;
				case Humidity:
					label = AppUtils.localized("humidityRunViewLabel");
					break;
				// Any kind not listed, including None, gets a null label, which leaves the label
				// view empty.
				default:
					label = null;
					break;
			}
			return label;
		}

		// Fills the cell with a "---" placeholder before real data arrives.
		@Override
		public void onStart(MetricField kind) {
			String label = this.labelFor(kind);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			RunDataGrid.this.setCell(label, "---", pageType == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(pageType), kind);
		}

		// Sets a "--.--" distance placeholder labelled by the ranking. A ranking other than Best,
		// Median or Worst leaves labelKind None, so the label is null.
		@Override
		public void onPoint(Ranking ranking, DistanceUnit unit, MetricField kind) {
			MetricField labelKind = MetricField.None;
			if(ranking == Ranking.Best) {
				labelKind = MetricField.FromBestDistance;
			}
			else if(ranking == Ranking.Median) {
				labelKind = MetricField.FromMedianDistance;
			}
			else if(ranking == Ranking.Worst) {
				labelKind = MetricField.FromWorstDistance;
			}

			String label = this.labelFor(labelKind);
			String unitLabel = AppUtils.distanceUnitLabel(unit);
			RunDataGrid.this.setCell(label, "--.--", unitLabel, kind);
		}

		// Sets a "--:--" time placeholder. Any ranking other than Median or Worst is labelled as
		// best.
		@Override
		public void onRecord(Ranking ranking, MetricField kind) {
			MetricField labelKind = ranking == Ranking.Median ? MetricField.FromMedianTime : (ranking == Ranking.Worst ? MetricField.FromWorstTime : MetricField.FromBestTime);
			RunDataGrid.this.setCell(this.labelFor(labelKind), "--:--", "", kind);
		}

		// Resets the competitors-distance cell to its "--.--" placeholder with no unit.
		@Override
		public void onUnitsChanged(DistanceUnit unit) {
			MetricField kind = MetricField.FromCompetitorsDistance;
			RunDataGrid.this.setCell(this.labelFor(kind), "--.--", "", kind);
		}

		// Resets the competitors-time cell to its "--:--" placeholder.
		@Override
		public void onReset() {
			MetricField kind = MetricField.FromCompetitorsTime;
			RunDataGrid.this.setCell(this.labelFor(kind), "--:--", "", kind);
		}

		// Sets the grade cell to "-" with a percent unit.
		@Override
		public void onFinish() {
			MetricField kind = MetricField.Grade;
			RunDataGrid.this.setCell(this.labelFor(kind), "-", "%", kind);
		}

		// Shows a zero time through formatSignedAngle, with the label taken from labelKind and the
		// value written into the kind cell.
		@Override
		public void onSummary(DistanceUnit unit, MetricField labelKind, MetricField kind) {
			String label = this.labelFor(labelKind);
			String value = this.formatSignedAngle(0.0, false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.paceUnitLabel(unit) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows a zero speed with the speed unit label, unless a page type applies.
		@Override
		public void onSummaryEnd(DistanceUnit unit, MetricField labelKind, MetricField kind) {
			String label = this.labelFor(labelKind);
			String value = this.formatDistanceValue(0.0, unit);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.speedUnitLabel(unit) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Sums distance over the chart time range for this kind, converts it to the display unit
		// and floors it. Example: 12.7 units shows as 12.
		@Override
		public void onMetric(DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			RunModel.TimeRange range = RunModel.getChartValues(kind);
			String value = AppUtils.formatNumber(Math.floor(AppUtils.convertDistance(unit, RunModel.sumDistance(range.getStart(), range.getEnd()))));
			RunDataGrid.this.setCell(label, value, AppUtils.distanceUnitLabel(unit), kind);
		}

		// Same range sum restricted to one activity. The activity's name is placed in the unit
		// slot.
		@Override
		public void onMetric(int activityId, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			RunModel.TimeRange range = RunModel.getChartValues(kind);
			String value = AppUtils.formatNumber(Math.floor(AppUtils.convertDistance(unit, RunModel.sumDistanceForActivity(activityId, range.getStart(), range.getEnd()))));
			UserActivity activity = UserActivity.getById(activityId);
			// Falls back to an empty title when the activity is gone.
			String name = activity != null ? activity.getName() : "";
			RunDataGrid.this.setCell(label, value, name, kind);
		}

		// Same range sum restricted to one activity type. The type's localized name is placed in
		// the unit slot.
		@Override
		public void onTypedUpdate(ActivityKind type, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			RunModel.TimeRange range = RunModel.getChartValues(kind);
			String value = AppUtils.formatNumber(Math.floor(AppUtils.convertDistance(unit, RunModel.sumDistanceForType(type, range.getStart(), range.getEnd()))));
			RunDataGrid.this.setCell(label, value, ActivityTypeInfo.forType(type).localizedName("ActivityTypeNameFor%s"), kind);
		}

		// Same range sum restricted to one route. The route's stored name is placed in the unit
		// slot.
		@Override
		public void onRouteMetric(int routeId, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			RunModel.TimeRange range = RunModel.getChartValues(kind);
			String value = AppUtils.formatNumber(Math.floor(AppUtils.convertDistance(unit, RunModel.sumDistanceForRoute(routeId, range.getStart(), range.getEnd()))));
			String name = RouteStore.getRouteName(routeId);
			RunDataGrid.this.setCell(label, value, name, kind);
		}

		// Clamps a negative speed to 0, converts it to pace seconds per unit and shows that as a
		// time.
		@Override
		public void onAverage(double speed, DistanceUnit unit, MetricField labelKind, MetricField kind) {
			if(speed < 0.0) {
				speed = 0.0;
			}

			String label = this.labelFor(labelKind);
			String value = this.formatSignedAngle(AppUtils.toPaceSeconds(unit, speed), false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.paceUnitLabel(unit) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid power shows as 0. The peak-power kinds put their window name in the unit
		// slot; every other kind gets an empty unit.
		@Override
		public void onCount(int power, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidPower(power) ? power : 0.0);
			String period;
			switch(kind) {
				case PeakPower20Sec:
					period = AppUtils.localized("20SecRunViewLabel");
					break;
				case PeakPower1Min:
					period = AppUtils.localized("1MinRunViewLabel");
					break;
				case PeakPower5Min:
					period = AppUtils.localized("5MinRunViewLabel");
					break;
				case PeakPower10Min:
					period = AppUtils.localized("10MinRunViewLabel");
					break;
				case PeakPower20Min:
					period = AppUtils.localized("20MinRunViewLabel");
					break;
				case PeakPower1Hr:
					period = AppUtils.localized("1HrRunViewLabel");
					break;
				default:
					period = "";
					break;
			}

			RunDataGrid.this.setCell(label, value, period, kind);
		}

		// An invalid power shows as 0. The singular unit key is chosen only when the raw power is
		// exactly 1.
		@Override
		public void onOffset(int power, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidPower(power) ? power : 0.0);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.localized(power == 1 ? "powerMeasureSng" : "powerMeasurePlu") : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid balance shows "--" instead of a number.
		@Override
		public void onBalance(int balance, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidBalance(balance) ? AppUtils.formatBalance(balance, false) : "--";
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? "%" : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Formats a ratio through AppUtils.formatRatio. The unit slot stays empty unless a page
		// type applies.
		@Override
		public void onDistance(double ratio, MetricField kind) {
			String label = this.labelFor(kind);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, AppUtils.formatRatio(ratio), unitLabel, kind);
		}

		// Formats energy through formatPowerOutput, labelled in kilojoules when no page type
		// applies.
		@Override
		public void onEnergy(double energy, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatPowerOutput(energy, false);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? AppUtils.localized("SettingsKilojoulesAbbrev") : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows a whole number with no unit unless a page type applies.
		@Override
		public void onIntegerValue(int amount, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatInteger(amount);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Formats through AppUtils.formatFactor, with the same page-type-only unit.
		@Override
		public void onTotal(double amount, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatFactor(amount);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Negative distances are clamped to 0 and shown without a plus sign.
		@Override
		public void onMax(double distance, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedDistance(distance, unit, false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.distanceUnitLabel(unit) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Negative times are clamped to 0 before formatting.
		@Override
		public void onMin(double seconds, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes the name into the Route cell. The label depends on isPath, and the unit slot is
		// empty.
		@Override
		public void onLabel(String name, boolean isPath) {
			MetricField kind = MetricField.Route;
			RunDataGrid.this.setCell(AppUtils.localized(isPath ? "Path" : "StatsItemRoute"), name, "", kind);
		}

		// Shows run time in the RunTime cell. The stopped time goes into its unit slot only when
		// no cell shows StoppedTime and the stopped time is not negative; otherwise the slot is
		// empty.
		@Override
		public void onBounds(double runSeconds, double stoppedSeconds) {
			MetricField kind = MetricField.RunTime;
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(runSeconds, false, false);
			String stoppedText = !RunDataGrid.this.hasMetric(MetricField.StoppedTime) && stoppedSeconds >= 0.0 ? this.formatSignedAngle(stoppedSeconds, false, false) : "";
			RunDataGrid.this.setCell(label, value, stoppedText, kind);
		}

		// Shows a time clamped at 0, with a unit only when a page type applies.
		@Override
		public void onYield(double seconds, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Clamps a negative speed to 0 and shows it with the speed unit unless a page type
		// applies.
		@Override
		public void onTotals(double speed, DistanceUnit unit, MetricField labelKind, MetricField kind) {
			double clampedSpeed = speed < 0.0 ? 0.0 : speed;
			String label = this.labelFor(labelKind);
			String value = this.formatDistanceValue(clampedSpeed, unit);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? AppUtils.speedUnitLabel(unit) : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid power shows as 0. The average-power window kinds put their window name in the
		// unit slot; every other kind gets none.
		@Override
		public void onLap(int power, MetricField kind) {
			String period;
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidPower(power) ? power : 0.0);
			switch(kind) {
				case AveragePower3Sec:
					period = AppUtils.localized("3SecRunViewLabel");
					break;
				case AveragePower20Sec:
					period = AppUtils.localized("20SecRunViewLabel");
					break;
				case AveragePower1Min:
					period = AppUtils.localized("1MinRunViewLabel");
					break;
				case AveragePower5Min:
					period = AppUtils.localized("5MinRunViewLabel");
					break;
				case AveragePower10Min:
					period = AppUtils.localized("10MinRunViewLabel");
					break;
				case AveragePower20Min:
					period = AppUtils.localized("20MinRunViewLabel");
					break;
				case AveragePower1Hr:
					period = AppUtils.localized("1HrRunViewLabel");
					break;
				default:
					period = "";
			}

			RunDataGrid.this.setCell(label, value, period, kind);
		}

		// An invalid step cadence shows as 0. The singular unit key is used only when the raw
		// cadence is 1.
		@Override
		public void onLapEnd(int cadence, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidStepCadence(cadence) ? cadence : 0.0);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.localized(cadence == 1 ? "stepCadenceMeasureSng" : "stepCadenceMeasurePlu") : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes into the BadGPSTime cell, clamping negative times to 0.
		@Override
		public void onBadGpsTime(double seconds) {
			MetricField kind = MetricField.BadGPSTime;
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, false, false);
			RunDataGrid.this.setCell(label, value, "", kind);
		}

		// An invalid count shows "---".
		@Override
		public void onBlock(int count, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidCount(count) ? AppUtils.formatNumber(count) : "---";
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes a 0 to 1 fraction into the BatteryLevel cell as a whole percent. Example: 0.456
		// becomes round(45.6) = 46.
		@Override
		public void onAltitude(double level) {
			MetricField kind = MetricField.BatteryLevel;
			RunDataGrid.this.setCell(this.labelFor(kind), AppUtils.formatNumber((int)Math.round(level * 100.0)), "%", kind);
		}

		// Shows a time clamped at 0, with a unit only when a page type applies.
		@Override
		public void onElapsed(double seconds, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, false, false);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes a fraction into the BatteryUsage cell as a whole percent, like the battery level.
		@Override
		public void onBatteryUsage(double usage) {
			MetricField kind = MetricField.BatteryUsage;
			RunDataGrid.this.setCell(this.labelFor(kind), AppUtils.formatNumber((int)Math.round(usage * 100.0)), "%", kind);
		}

		// An invalid reading shows "--". The unit is the degree Celsius or degree Fahrenheit sign,
		// following AppUtils.useCelsius.
		@Override
		public void onDuration(double temperature, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidTemperature(temperature) ? AppUtils.formatDecimal(temperature, 0, false) : "--";
			String unitLabel = AppUtils.useCelsius ? "\u2103" : "\u2109";
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows "---" when the current activity has no data and a formatted zero otherwise.
		// Without a page type, the unit is the kilojoule abbreviation or empty when calories are
		// in use.
		@Override
		public void onSplit(MetricField kind) {
			String label = this.labelFor(kind);
			String value = !RunModel.getCurrentActivity().hasData() ? "---" : AppUtils.formatNumber(0.0);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = "";
			if(pageType == StopwatchPageType.None) {
				if(!AppUtils.useCalories) {
					unitLabel = AppUtils.localized("SettingsKilojoulesAbbrev");
				}
			}
			else {
				unitLabel = AppUtils.pageTypeLabel(pageType);
			}

			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows a time clamped at 0 with no unit.
		@Override
		public void onAccumulate(double seconds, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, false, false);
			RunDataGrid.this.setCell(label, value, "", kind);
		}

		// Without a page type, the unit slot is empty in calories mode and shows the kilojoule
		// abbreviation otherwise, matching the value conversion below.
		@Override
		public void onTick(double energy, MetricField kind) {
			String label = this.labelFor(kind);
			// Calories are converted to kilojoules when not using calories
			if(!AppUtils.useCalories) {
				energy *= 4.1868;
			}

			String value = AppUtils.formatNumber(energy);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? (AppUtils.useCalories ? "" : AppUtils.localized("SettingsKilojoulesAbbrev")) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid wheel RPM shows as 0. The singular key is used only when the raw RPM is 1.
		@Override
		public void onWheelRpm(int rpm, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidWheelRpm(rpm) ? rpm : 0.0);
			String unitLabel = AppUtils.localized(rpm == 1 ? "wheelRPMMeasureSng" : "wheelRPMMeasurePlu");
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes into the ClimbSpeed cell. Miles and kilometres have their own unit keys, and any
		// other unit gets the nautical-mile key.
		@Override
		public void onSpeedChanged(double speed, DistanceUnit unit) {
			MetricField kind = MetricField.ClimbSpeed;
			String label = this.labelFor(kind);
			String value = this.formatSpeedValue(speed, unit);
			String unitKey;
			if(unit == DistanceUnit.Miles) {
				unitKey = "minorSpeedMeasureMiles";
			}
			else if(unit == DistanceUnit.Kilometers) {
				unitKey = "minorSpeedMeasureKilometers";
			}
			else {
				unitKey = "minorSpeedMeasureNauticalMiles";
			}

			RunDataGrid.this.setCell(label, value, AppUtils.localized(unitKey), kind);
		}

		// Invalid revolution counts show "---". The singular key is used only for exactly one
		// revolution.
		@Override
		public void onWheelRevs(long revolutions, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidWheelRevs(revolutions) ? AppUtils.formatNumber(revolutions) : "---";
			String unitLabel = AppUtils.localized(revolutions == 1L ? "wheelRevolutionsMeasureSng" : "wheelRevolutionsMeasurePlu");
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Writes the plain number into the ClimbSpeedQuantum cell with no unit.
		@Override
		public void onState(int quantum) {
			MetricField kind = MetricField.ClimbSpeedQuantum;
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(quantum);
			RunDataGrid.this.setCell(label, value, "", kind);
		}

		// Returns false while StopwatchView.updating is set or AppUtils.modalScreen is non-null,
		// and true otherwise.
		@Override
		public boolean isActive() {
			return StopwatchView.updating ? false : AppUtils.modalScreen == null;
		}

		// A null timestamp shows "--:--". Otherwise the formatted time goes into the value slot
		// and any suffix into the unit slot.
		@Override
		public void onLocation(Timestamp timestamp, MetricField kind) {
			String label = this.labelFor(kind);
			String value;
			String suffix;
			if(timestamp != null) {
				TimeParts parts = this.formatTimeParts(timestamp);
				value = parts.getTime();
				suffix = parts.getSuffix();
			}
			else {
				value = "--:--";
				suffix = "";
			}
			RunDataGrid.this.setCell(label, value, suffix, kind);
		}

		// True when at least one cell is assigned this kind; it does the same scan as hasMetric.
		@Override
		public boolean isReady(MetricField kind) {
			for(Cell cell : (ArrayList<Cell>)RunDataGrid.this.cells) {
				if(cell.metric == kind) {
					return true;
				}
			}

			return false;
		}

		// Invalid crank revolution counts show "---". The singular key is used only for exactly
		// one revolution.
		@Override
		public void onStop(long revolutions, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidCrankRevs(revolutions) ? AppUtils.formatNumber(revolutions) : "---";
			String unitLabel = AppUtils.localized(revolutions == 1L ? "crankRevsMeasureSng" : "crankRevsMeasurePlu");
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid cycle cadence shows as 0. The singular unit key is used only when the raw
		// cadence is 1.
		@Override
		public void onLevel(int cadence, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.formatNumber(AppUtils.isValidCycleCadence(cadence) ? cadence : 0.0);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.localized(cadence == 1 ? "cycleCadenceMeasureSng" : "cycleCadenceMeasurePlu") : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		@Override
		public void onPathPoint(Timestamp timestamp, MetricField kind) {
		}

		// Maps the eight compass directions to localized abbreviations; any other value shows
		// "--".
		@Override
		public void onSettings(RunModel.Direction direction) {
			MetricField kind = MetricField.Direction;
			String value;
			switch(direction) {
				case North:
					value = AppUtils.localized("DirectionAbbrevNorth");
					break;
				case Northeast:
					value = AppUtils.localized("DirectionAbbrevNortheast");
					break;
				case East:
					value = AppUtils.localized("DirectionAbbrevEast");
					break;
				case Southeast:
					value = AppUtils.localized("DirectionAbbrevSoutheast");
					break;
				case South:
					value = AppUtils.localized("DirectionAbbrevSouth");
					break;
				case Southwest:
					value = AppUtils.localized("DirectionAbbrevSouthwest");
					break;
				case West:
					value = AppUtils.localized("DirectionAbbrevWest");
					break;
				case Northwest:
					value = AppUtils.localized("DirectionAbbrevNorthwest");
					break;
				default:
					value = "--";
			}

			RunDataGrid.this.setCell(this.labelFor(kind), value, "", kind);
		}

		// Shows a distance clamped at 0 and unsigned, with the distance unit unless a page type
		// applies.
		@Override
		public void onValue(double distance, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatSignedDistance(distance, unit, false, false);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? AppUtils.distanceUnitLabel(unit) : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Negative minor distances are passed through unchanged. The unit key follows the same
		// miles, kilometres, otherwise nautical choice as onSpeedChanged.
		@Override
		public void onDistanceUnits(double distance, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			String value = this.formatMinorDistanceValue(distance, unit, true);
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None
					? unit == DistanceUnit.Miles ? AppUtils.localized("minorDistanceMeasureMiles")
					: unit == DistanceUnit.Kilometers ? AppUtils.localized("minorDistanceMeasureKilometers")
					: AppUtils.localized("minorDistanceMeasureNauticalMiles") : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows a signed distance difference with a plus for positive values. The label follows
		// the ranking, and a ranking other than Best, Median or Worst leaves it null.
		@Override
		public void onSegment(double distance, Ranking ranking, DistanceUnit unit, MetricField kind) {
			MetricField labelKind = MetricField.None;
			if(ranking == Ranking.Best) {
				labelKind = MetricField.FromBestDistance;
			}
			else if(ranking == Ranking.Median) {
				labelKind = MetricField.FromMedianDistance;
			}
			else if(ranking == Ranking.Worst) {
				labelKind = MetricField.FromWorstDistance;
			}

			String label = this.labelFor(labelKind);
			String value = this.formatSignedDistance(distance, unit, true, true);
			String unitLabel = AppUtils.distanceUnitLabel(unit);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// Shows a signed time difference with a plus for positive values. Any ranking other than
		// Median or Worst is labelled as best.
		@Override
		public void onSegmentEnd(double seconds, Ranking ranking, MetricField kind) {
			MetricField labelKind = ranking == Ranking.Median ? MetricField.FromMedianTime : (ranking == Ranking.Worst ? MetricField.FromWorstTime : MetricField.FromBestTime);
			String label = this.labelFor(labelKind);
			String value = this.formatSignedAngle(seconds, true, true);
			RunDataGrid.this.setCell(label, value, "", kind);
		}

		// Shows the signed time gap to a competitor, with the competitor's name in the unit slot.
		@Override
		public void onRange(int index, double seconds) {
			MetricField kind = MetricField.FromCompetitorsTime;
			String label = this.labelFor(kind);
			String value = this.formatSignedAngle(seconds, true, true);
			Competitor competitor = Competitor.findById(ActivityStore.competitorKey(index));
			// The name is the display name if non-empty, else the name if non-empty, else the
			// formatted competitor number. It is null when no competitor matches the key, which
			// empties the unit view.
			String name = competitor != null ? (competitor.getDisplayName() == null || competitor.getDisplayName().isEmpty() ? (competitor.getName() == null || competitor.getName().isEmpty() ? AppUtils.format(AppUtils.localized("AutoMessageLineSepCompetitorNumberFmt"), Integer.valueOf(competitor.getNumber())) : competitor.getName()) : competitor.getDisplayName()) : null;
			RunDataGrid.this.setCell(label, value, name, kind);
		}

		// Shows the signed distance gap to a competitor, resolving the name in the same order as
		// onRange.
		@Override
		public void onRangeUnits(int index, double distance, DistanceUnit unit) {
			MetricField kind = MetricField.FromCompetitorsDistance;
			String label = this.labelFor(kind);
			String value = this.formatSignedDistance(distance, unit, true, true);
			Competitor competitor = Competitor.findById(ActivityStore.competitorKey(index));
			String name = competitor != null ? (competitor.getDisplayName() == null || competitor.getDisplayName().isEmpty() ? (competitor.getName() == null || competitor.getName().isEmpty() ? AppUtils.format(AppUtils.localized("AutoMessageLineSepCompetitorNumberFmt"), Integer.valueOf(competitor.getNumber())) : competitor.getName()) : competitor.getDisplayName()) : null;
			RunDataGrid.this.setCell(label, value, name, kind);
		}

		// Writes the formatted grade into the Grade cell with a percent unit.
		@Override
		public void onScale(double grade) {
			MetricField kind = MetricField.Grade;
			RunDataGrid.this.setCell(this.labelFor(kind), AppUtils.formatGrade(grade), "%", kind);
		}

		// An invalid heart rate shows "---". The singular unit key is used only for a raw rate of
		// 1.
		@Override
		public void onHeartRate(int heartRate, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidHeartRate(heartRate) ? AppUtils.formatNumber(heartRate) : "---";
			StopwatchPageType pageType = AppUtils.pageTypeFor(kind);
			String unitLabel = pageType == StopwatchPageType.None ? AppUtils.localized(heartRate == 1 ? "heartRateMeasureSng" : "heartRateMeasurePlu") : AppUtils.pageTypeLabel(pageType);
			RunDataGrid.this.setCell(label, value, unitLabel, kind);
		}

		// An invalid percent shows "--"; the unit is always a percent sign.
		@Override
		public void onPercent(int percent, MetricField kind) {
			String label = this.labelFor(kind);
			String value = AppUtils.isValidPercent(percent) ? AppUtils.formatNumber(percent) : "--";
			RunDataGrid.this.setCell(label, value, "%", kind);
		}

		// The name goes into the value slot. The formatted distance goes into the unit slot only
		// when the distance is valid, and is empty otherwise.
		@Override
		public void onNamedValue(String name, double distance, DistanceUnit unit, MetricField kind) {
			String label = this.labelFor(kind);
			String distanceText = AppUtils.isValidDistance(distance) ? AppUtils.formatDistance(unit, distance, false, true, true) : "";
			RunDataGrid.this.setCell(label, name, distanceText, kind);
		}

		// The name goes into the value slot, with a unit only when a page type applies.
		@Override
		public void onNamed(String name, MetricField kind) {
			String label = this.labelFor(kind);
			String unitLabel = AppUtils.pageTypeFor(kind) == StopwatchPageType.None ? "" : AppUtils.pageTypeLabel(AppUtils.pageTypeFor(kind));
			RunDataGrid.this.setCell(label, name, unitLabel, kind);
		}

		// Sets the ClimbSpeed cell to a "-" placeholder with no unit.
		@Override
		public void onResume() {
			MetricField kind = MetricField.ClimbSpeed;
			RunDataGrid.this.setCell(this.labelFor(kind), "-", "", kind);
		}

		// Sets the ClimbSpeedQuantum cell to a "-" placeholder with no unit.
		@Override
		public void onHalt() {
			MetricField kind = MetricField.ClimbSpeedQuantum;
			String label = this.labelFor(kind);
			RunDataGrid.this.setCell(label, "-", "", kind);
		}

		// Immutable pair that formatTimeParts returns, holding the clock text and its trailing
		// suffix.
		class TimeParts {
			private final String time;
			private final String suffix;

			TimeParts(String time, String suffix) {
				super();
				this.time = time;
				this.suffix = suffix;
			}

			String getSuffix() {
				return this.suffix;
			}

			String getTime() {
				return this.time;
			}
		}
	};
}
