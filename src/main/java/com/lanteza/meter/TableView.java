/*
 * Shows sectioned data as a flat Android list. A TableDelegate reports sections, rows, header and
 * footer texts or views, and row cells, and buildItems flattens them into TableItem entries held
 * by an inner ArrayAdapter. Each entry carries a type code: 0 and 4 are header and footer text, 3
 * and 5 are header and footer views, and 6 upward are delegate rows offset by six. A
 * SparseIntArray maps each packed section and row to its list position, and lookups, refreshes,
 * scrolling and removal go through it. A delegate must be set before reloadData builds anything;
 * later reloads clear and refill the same adapter.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class TableView extends ListView {
    /**
     * All five colours resolve through this chain to the single theme table background colour.
     */
    static final int backgroundColor = ThemeColors.tableBackgroundColor;
    private static final int dividerColor = backgroundColor;
    private static final int selectedColor = dividerColor;
    static final int cellBackgroundColor = selectedColor;
    static final int sectionColor = cellBackgroundColor;

    /**
     * Shared fonts: titleFont for label cells and badges, sectionFont for section footer views,
     * captionFont for section header titles.
     */
    private static final FontStyle titleFont = AppUtils.fontStyle(16f, true);
    private static final FontStyle sectionFont = AppUtils.boldFontStyle(16f, true);
    private static final FontStyle captionFont = AppUtils.fontStyle(14f, true);
    private static final FontStyle detailFont = AppUtils.fontStyle(16f, true);

    /**
     * Held weakly so the view does not keep its context alive; referencedContext yields null once
     * it is gone, and callers then skip creating views.
     */
    private WeakReference contextRef;
    /**
     * Source of all sections, rows and cells; while null, nothing is built and clicks are ignored.
     */
    private TableDelegate delegate;
    /**
     * Read during buildItems to decide the Grouped padding headers and footers, and handed to
     * every row cell in getView.
     */
    private TableStyle style;

    private TableAdapter adapter;
    /**
     * Keys are PackedInts.pack(section, row) for row items only, and values are adapter positions.
     * The map is rebuilt at the end of every buildItems call, and a missing key reads as 0.
     */
    private SparseIntArray rowIndexMap;

    TableView(final Context context) {
        super(context);

        init(context);
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position.
     * For example, position 13 with position 10 at the top gives child 3. An off-screen row gives
     * an out-of-range index, for which getChildAt returns null; a child that is not a cell also
     * yields null.
     */
    private TableViewCell findCell(final int section, final int row) {
        final int index = rowIndexMap.get(PackedInts.pack(section, row));
        final View view = getChildAt(index - getFirstVisiblePosition());
        return view instanceof TableViewCell ? (TableViewCell) view : null;
    }

    /**
     * Null-safe entry point; a null table yields a null cell.
     */
    static TableViewCell findCellIn(final TableView tableView, final int section, final int row) {
        return tableView != null ? tableView.findCell(section, row) : null;
    }

    private Context referencedContext() {
        return contextRef != null ? (Context) contextRef.get() : null;
    }

    /**
     * Starts in Plain style and wires clicks, the divider and the pressed selector; no adapter
     * exists until rebuildItems runs with a delegate.
     */
    private void init(final Context context) {
        style = TableStyle.Plain;
        contextRef = new WeakReference<>(context);
        rowIndexMap = new SparseIntArray();

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View cell, final int index, final long id) {
                if (delegate != null) {
                    final TableItem item = (TableItem) adapter.getItem(index);
                    // Only row items, type 6 and up, reach the delegate; taps on headers and
                    // footers are dropped.
                    if (item != null && item.type >= 6) {
                        delegate.onRowClick(item.section, item.row, (TableViewCell) cell);
                    }
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView parent, final View cell, final int index, final long id) {
                if (delegate != null) {
                    final TableItem item = (TableItem) adapter.getItem(index);
                    if (item != null && item.type >= 6) {
                        return delegate.onRowLongClick(item.section, item.row, (TableViewCell) cell);
                    }
                }

                // Non-row items and a missing delegate return false, which leaves the long press
                // unconsumed.
                return false;
            }
        });

        setDivider(new ColorDrawable(dividerColor));
        setHeaderDividersEnabled(true);
        setDividerHeight(AppUtils.dp(1f));

        // Only the pressed state gets a drawable, so other states show no highlight.
        final StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(selectedColor));
        setSelector(selector);

        setBackgroundColor(backgroundColor);
    }

    /**
     * The first call creates the adapter, fills it and attaches it. ListView reads
     * getViewTypeCount on attach, so the delegate's custom type count at that moment sizes view
     * recycling. Later calls empty the same adapter, refill it and redraw. Nothing happens without
     * a delegate or once the context is gone.
     */
    private void rebuildItems() {
        if (delegate == null) {
            return;
        }

        if (adapter == null) {
            final Context context = referencedContext();
            if (context != null) {
                adapter = new TableAdapter(context, new ArrayList());
                buildItems(false);
                setAdapter(adapter);
            }
        }
        else {
            adapter.clear();
            buildItems(false);
            invalidateViews();
            adapter.notifyDataSetChanged();
        }
    }

    static void rebuildIfPresent(final TableView tableView) {
        if (tableView != null) {
            tableView.rebuildItems();
        }
    }

    /**
     * With update false, fresh items are appended; with update true, existing items are rewritten
     * in place by walking itemIndex. In that mode the item count the delegate now implies must
     * match the adapter, or getItem runs past its end. Each section gives an optional header,
     * every row, then an optional footer. Example in Grouped style, two sections of two rows, no
     * texts: header, row, row, header, row, row, footer of one space. That is seven items, mapped
     * (0,0)->1, (0,1)->2, (1,0)->4, (1,1)->5.
     */
    private void buildItems(final boolean update) {
        final TableDelegate dlg = delegate;
        if (dlg == null) {
            return;
        }

        final int sectionCount = dlg.numberOfSections();
        int itemIndex = 0;

        // Whether the previous section ended with a footer item
        boolean added = false;

        for (int section = 0; section < sectionCount; ++section) {
            // A hidden section loses only its header; its rows and footer are still emitted.
            if (!dlg.isSectionHidden(section)) {
                final View headerView = dlg.headerView(section);
                if (headerView != null) {
                    if (!update) {
                        final TableItem item = new TableItem();
                        item.setHeaderView(headerView, section);
                        adapter.add(item);
                    }
                    else {
                        final TableItem item = (TableItem) adapter.getItem(itemIndex++);
                        if (item != null) {
                            item.setHeaderView(headerView, section);
                        }
                    }
                }
                else {
                    // Header text is upper-cased before it is stored.
                    String headerText = dlg.headerText(section);
                    if (headerText != null) {
                        headerText = headerText.toUpperCase();
                    }

                    // In Grouped style a header is added, even with null text, when the previous
                    // section did not end with a footer. Because added starts false, this always
                    // includes the first section. A null text renders as a blank BottomLabelCell
                    // of minimum row height.
                    if (headerText != null || (style == TableStyle.Grouped && !added)) {
                        if (!update) {
                            final TableItem item = new TableItem();
                            item.setHeader(headerText, section);
                            adapter.add(item);
                        }
                        else {
                            final TableItem item = (TableItem) adapter.getItem(itemIndex++);
                            if (item != null) {
                                item.setHeader(headerText, section);
                            }
                        }
                    }
                }
            }

            final int rows = dlg.numberOfRows(section);
            for (int row = 0; row < rows; ++row) {
                // Row view types come after the six built-in item types
                final int viewType = dlg.rowViewType(section, row) + 6;

                if (update) {
                    final TableItem item = (TableItem) adapter.getItem(itemIndex++);
                    if (item != null) {
                        item.setRow(viewType, section, row);
                    }
                }
                else {
                    final TableItem item = new TableItem();
                    item.setRow(viewType, section, row);
                    adapter.add(item);
                }
            }

            final View footerView = dlg.footerView(section);
            boolean isFooterView = footerView != null;
            // Records whether this section ended with a footer, for the next section's Grouped
            // header check.
            added = isFooterView;
            if (!isFooterView) {
                String footerText = dlg.footerText(section);
                // In Grouped style the last section always gets a footer; a single space is used
                // when the delegate gives no text.
                if (footerText == null && section == sectionCount - 1 && style == TableStyle.Grouped) {
                    footerText = " ";
                }

                boolean hasFooterText = footerText != null;
                added = hasFooterText;
                if (hasFooterText || (section == sectionCount - 1 && style == TableStyle.Grouped)) {
                    if (!update) {
                        final TableItem item = new TableItem();
                        item.setFooter(footerText, section);
                        adapter.add(item);
                    }
                    else {
                        final TableItem item = (TableItem) adapter.getItem(itemIndex++);
                        if (item != null) {
                            item.setFooter(footerText, section);
                        }
                    }
                }
            }
            else {
                if (!update) {
                    final TableItem item = new TableItem();
                    item.setFooterView(footerView, section);
                    adapter.add(item);
                }
                else {
                    final TableItem item = (TableItem) adapter.getItem(itemIndex++);
                    if (item != null) {
                        item.setFooterView(footerView, section);
                    }
                }
            }
        }

        // Rows are indexed only after all items exist, so the map holds final positions, including
        // the shift after a removeRow.
        rowIndexMap.clear();

        final int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; ++i) {
            final TableItem item = (TableItem) adapter.getItem(i);
            if (item != null && item.type >= 6) {
                rowIndexMap.put(PackedInts.pack(item.section, item.row), i);
            }
        }
    }

    /**
     * Passes the cell now on screen, or null when the row is off screen, back to cellAt so the
     * delegate can rebind it in place; the returned cell is not used here.
     */
    private void refreshCell(final int section, final int row) {
        final TableDelegate dlg = delegate;
        if (dlg == null) {
            return;
        }
        final TableViewCell cell = findCell(section, row);
        dlg.cellAt(section, row, cell);
    }

    static void refreshCellIn(final TableView tableView, final int section, final int row) {
        if (tableView != null) {
            tableView.refreshCell(section, row);
        }
    }

    /**
     * reloadRow and reloadData forward to refreshCellIn and rebuildIfPresent.
     */
    static void reloadRow(final TableView tableView, final int section, final int row) {
        refreshCellIn(tableView, section, row);
    }

    static void reloadData(final TableView tableView) {
        rebuildIfPresent(tableView);
    }

    /**
     * Rebinds each row of the section through refreshCell; rows that are off screen receive a null
     * cell.
     */
    private void refreshSection(final int section) {
        final TableDelegate dlg = delegate;
        if (dlg == null) {
            return;
        }

        final int rows = dlg.numberOfRows(section);
        for (int row = 0; row < rows; ++row) {
            refreshCell(section, row);
        }
    }

    static void refreshSectionIn(final TableView tableView, final int section) {
        if (tableView != null) {
            tableView.refreshSection(section);
        }
    }

    /**
     * Removes the adapter item at the row's mapped position. It then re-runs buildItems in update
     * mode, which rewrites the remaining items by position and rebuilds the index map. The
     * delegate must already report the section without the removed row, or the in-place pass runs
     * past the list's end.
     */
    void removeRow(final int section, final int row) {
        final int itemIndex = rowIndexMap.get(PackedInts.pack(section, row));
        final TableItem item = (TableItem) adapter.getItem(itemIndex);
        adapter.remove(item);
        buildItems(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the delegate and empties the list. The row map is emptied but kept for later builds.
     */
    void clearData() {
        delegate = null;

        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            setAdapter(null);
            adapter = null;
        }

        rowIndexMap.clear();
    }

    /**
     * Returns null once the context is gone.
     */
    BadgeView createBadgeView() {
        final Context context = referencedContext();
        return context != null ? new BadgeView(context) : null;
    }

    /**
     * Jumps to the row's adapter position through setSelection; a row absent from the map reads as
     * position 0, the top of the list.
     */
    void scrollToRow(final int section, final int row, final boolean animated) {
        final int position = rowIndexMap.get(PackedInts.pack(section, row));
        setSelection(position);
    }

    /**
     * Stores the delegate and gives it the table through attach; items are built only by a later
     * reloadData.
     */
    void setDelegate(final TableDelegate value) {
        delegate = value;

        if (value != null) {
            value.attach(this);
        }
    }

    /**
     * Takes effect on the next build and on cells bound afterwards; items already built are not
     * redone.
     */
    void setStyle(final TableStyle value) {
        style = value;
    }

    /**
     * Walks adapter positions from the first to the last visible one and collects the child at
     * each row position, offsetting by the first visible position as findCell does; header and
     * footer children are skipped.
     */
    ArrayList visibleCells() {
        final ArrayList cells = new ArrayList();
        final int begin = getFirstVisiblePosition();
        final int end = getLastVisiblePosition();
        for (int i = begin; i <= end; ++i) {
            final TableItem item = (TableItem) adapter.getItem(i);
            if (item != null && item.type >= 6) {
                final int row = i - begin;
                final TableViewCell cell = (TableViewCell) getChildAt(row);
                cells.add(cell);
            }
        }

        return cells;
    }

    /**
     * Builds every view itself in getView by item type, which is why the layout resource passed to
     * ArrayAdapter is 0.
     */
    private final class TableAdapter extends ArrayAdapter {
        private final WeakReference context;

        TableAdapter(final Context context, final ArrayList items) {
            super(context, 0, items);

            this.context = new WeakReference<>(context);
        }

        private Context resolveContext() {
            return context != null ? (Context) context.get() : null;
        }

        /**
         * Centres a custom header or footer view in its RelativeLayout wrapper with 12dp side and
         * 8dp vertical margins, replacing any layout params the delegate set.
         */
        private void applyCellMargins(final View cell) {
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            final int h = AppUtils.dp(12f);
            final int v = AppUtils.dp(8f);

            layoutParams.setMargins(h, v, h, v);
            cell.setLayoutParams(layoutParams);
        }

        /**
         * ListView uses this type to hand back a recycled convertView of the same kind, which the
         * casts in getView rely on. A row type at or above 6 plus the custom count throws. For
         * example, with two custom types, rowViewType must be 0 or 1, giving types 6 or 7.
         */
        @Override
        public int getItemViewType(final int position) {
            final TableItem item = (TableItem) getItem(position);
            if (item == null) {
                throw new AppException("UITableView item is null");
            }
            if (item.type >= getViewTypeCount()) {
                throw new AppException("UITableView itemType >= viewTypeCount");
            }

            return item.type;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View convView = null;
            boolean clickable = true;

            final TableItem item = (TableItem) getItem(position);

            if (item != null) {
                switch (item.type) {
                    // Header text: the label is pinned to the bottom of a cell of minimum row
                    // height.
                    case 0: {
                        final BottomLabelCell labelCell = convertView != null ? (BottomLabelCell) convertView : new BottomLabelCell(resolveContext());
                        convView = labelCell;
                        labelCell.setText(item.text);
                        break;
                    }
                    case 1: {
                        final SectionFooterView footerView = convertView != null ? (SectionFooterView) convertView : new SectionFooterView(resolveContext());
                        convView = footerView;
                        footerView.setText(item.text);
                        break;
                    }
                    case 2: {
                        final SectionHeaderView headerView = convertView != null ? (SectionHeaderView) convertView : new SectionHeaderView(resolveContext());
                        convView = headerView;
                        headerView.setTitle(item.text);
                        break;
                    }
                    case 3:
                    case 5: {
                        // A header or footer view stored at build time is used once and then
                        // cleared from the item; later binds fetch the view from the delegate
                        // again.
                        View customView = item.view;
                        if (customView == null) {
                            if (delegate != null) {
                                customView = item.type == 3 ? delegate.headerView(item.section) : delegate.footerView(item.section);
                            }
                        }
                        else {
                            item.view = null;
                        }

                        if (customView != null) {
                            applyCellMargins(customView);

                            if (convertView == null) {
                                final RelativeLayout relativeLayout = new RelativeLayout(resolveContext());
                                relativeLayout.setBackgroundColor(TableView.cellBackgroundColor);
                                relativeLayout.addView(customView);

                                convView = relativeLayout;
                            }
                            else {
                                final RelativeLayout relativeLayout = (RelativeLayout) convertView;
                                // A recycled wrapper is emptied first, so only the current custom
                                // view is shown.
                                relativeLayout.removeAllViews();
                                relativeLayout.addView(customView);

                                convView = relativeLayout;
                            }
                        }

                        break;
                    }
                    // Footer text: the label is pinned to the top of a cell of minimum row height.
                    case 4: {
                        final TopLabelCell labelCell = convertView != null ? (TopLabelCell) convertView : new TopLabelCell(resolveContext());
                        convView = labelCell;
                        labelCell.setText(item.text);
                        break;
                    }
                    default: {
                        if (delegate != null) {
                            // A recycled row cell is reset before the delegate rebinds it. cellAt
                            // must return a cell, since the result is dereferenced at once.
                            final TableViewCell cell = (TableViewCell) convertView;
                            if (cell != null) {
                                cell.reset();
                            }
                            final TableViewCell rowCell = delegate.cellAt(item.section, item.row, cell);
                            convView = rowCell;
                            rowCell.setTableViewStyle(style);

                            clickable = !delegate.canSelectRow(item.section, item.row);
                        }

                        break;
                    }
                }
            }

            // Keeps the result non-null when no branch produced a view, such as for a null item or
            // a missing delegate or custom view.
            if (convView == null) {
                convView = new View(resolveContext());
            }

            convView.setClickable(clickable);

            return convView;
        }

        @Override
        public int getViewTypeCount() {
            // Six built-in item types plus the delegate's custom row types.
            return delegate != null ? 6 + delegate.customViewTypeCount() : 6;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every position is enabled, headers and footers included; the click listeners filter by
         * type instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Vertical stack of a blank spacer, minimumRowHeight tall, above an all-caps title with 12dp
     * side and bottom margins.
     */
    private static final class SectionHeaderView extends LinearLayout {
        private View divider;
        private ThemedTextView titleLabel;

        SectionHeaderView(final Context context) {
            super(context);

            buildLayout(context);
        }

        private void buildLayout(final Context context) {
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(TableView.cellBackgroundColor);

            divider = new View(context);
            final LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              TableViewCell.minimumRowHeight
            );

            divider.setLayoutParams(dividerLayoutParams);
            addView(divider);

            titleLabel = new ThemedTextView(context);
            titleLabel.setAllCaps(true);
            titleLabel.setStyle(captionFont);

            final LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            final int h = AppUtils.dp(12f);
            labelLayoutParams.setMargins(h, 0, h, AppUtils.dp(12f));

            titleLabel.setLayoutParams(labelLayoutParams);
            addView(titleLabel);
        }

        void setTitle(final CharSequence text) {
            titleLabel.setText(text);
        }

        /**
         * Hides an empty title before measuring so it takes no height; a null text reads as empty.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            titleLabel.setVisibility(titleLabel.getText().length() > 0 ? VISIBLE : GONE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Single label in the section font, with 12dp side margins and 4dp vertical margins.
     */
    private static final class SectionFooterView extends LinearLayout {
        private ThemedTextView label;

        SectionFooterView(final Context context) {
            super(context);

            buildLayout(context);
        }

        private void buildLayout(final Context context) {
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(TableView.cellBackgroundColor);

            label = new ThemedTextView(context);
            label.setStyle(sectionFont);

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            final int h = AppUtils.dp(12f);
            final int v = AppUtils.dp(4f);

            layoutParams.setMargins(h, v, h, v);
            label.setLayoutParams(layoutParams);
            addView(label);
        }

        void setText(final CharSequence text) {
            label.setText(text);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // Hides an empty label before measuring so the footer collapses to its margins.
            label.setVisibility(label.getText().length() > 0 ? VISIBLE : GONE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Cell at least minimumRowHeight tall with its label at the top left, 8dp in; used for footer
     * text.
     */
    private static final class TopLabelCell extends RelativeLayout {
        private ThemedTextView label;

        TopLabelCell(final Context context) {
            super(context);

            buildLayout(context);
        }

        private void buildLayout(final Context context) {
            setBackgroundColor(TableView.cellBackgroundColor);
            setMinimumHeight(TableViewCell.minimumRowHeight);

            label = new ThemedTextView(context);
            label.setStyle(titleFont);

            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            final int h = AppUtils.dp(8f);
            final int v = AppUtils.dp(8f);

            layoutParams.setMargins(h, v, h, v);

            label.setLayoutParams(layoutParams);
            addView(label);
        }

        void setText(final CharSequence text) {
            label.setText(text);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            label.setVisibility(label.getText().length() > 0 ? VISIBLE : GONE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Like TopLabelCell but with the label at the bottom left; used for header text.
     */
    private static final class BottomLabelCell extends RelativeLayout {
        private ThemedTextView label;

        BottomLabelCell(final Context context) {
            super(context);

            buildLayout(context);
        }

        private void buildLayout(final Context context) {
            setBackgroundColor(TableView.cellBackgroundColor);
            setMinimumHeight(TableViewCell.minimumRowHeight);

            label = new ThemedTextView(context);
            label.setStyle(titleFont);

            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            final int h = AppUtils.dp(8f);
            final int v = AppUtils.dp(8f);

            layoutParams.setMargins(h, v, h, v);

            label.setLayoutParams(layoutParams);
            addView(label);
        }

        void setText(final CharSequence text) {
            label.setText(text);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            label.setVisibility(label.getText().length() > 0 ? VISIBLE : GONE);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Inner class so it can reach the table's weak context. Its labels are created on the first
     * setTitle or setCount and stay null if the context is gone.
     */
    final class BadgeView extends SplitLayout {
        private ThemedTextView titleLabel;
        private ThemedTextView countLabel;

        BadgeView(final Context context) {
            super(context);

            init(context);
        }

        private void init(final Context context) { }

        /**
         * Negative counts use the negative text colour, while zero and positive counts go back to
         * the default colour, so a reused badge changes back when its count turns non-negative.
         */
        void setCount(final int value) {
            if (countLabel == null) {
                final Context context = TableView.this.referencedContext();
                if (context != null) {
                    countLabel = new ThemedTextView(context);
                    countLabel.setStyle(titleFont);
                    setSecondaryView(countLabel);
                }
            }

            if (countLabel != null) {
                countLabel.setText(AppUtils.format("%d", value));

                if (value >= 0) {
                    countLabel.applyDefaultColor();
                }
                else {
                    countLabel.setTextColor(ThemeColors.negativeTextColor);
                }
            }
        }

        void setTitle(final String title) {
            if (titleLabel == null) {
                final Context context = TableView.this.referencedContext();
                if (context != null) {
                    titleLabel = new ThemedTextView(context);
                    titleLabel.setStyle(titleFont);

                    setPrimaryView(titleLabel);
                }
            }

            if (titleLabel != null) {
                titleLabel.setText(title);
            }
        }
    }

    /**
     * One flattened list entry. type is 0 for header text, 3 for a header view, 4 for footer text,
     * 5 for a footer view, or 6 plus the delegate's row type; row is -1 for every non-row. Each
     * setter overwrites all fields, which lets update builds reuse items.
     */
    private final class TableItem {
        private int type;
        private int section;
        private int row;
        private CharSequence text;
        private View view;

        void setRow(final int type, final int section, final int row) {
            this.type = type;
            this.section = section;
            this.row = row;
            this.text = null;
            this.view = null;
        }

        void setFooter(final CharSequence text, final int section) {
            this.type = 4;
            this.section = section;
            this.row = -1;
            this.text = text;
            this.view = null;
        }

        void setFooterView(final View view, final int section) {
            this.type = 5;
            this.section = section;
            this.row = -1;
            this.text = null;
            this.view = view;
        }

        void setHeader(final CharSequence text, final int section) {
            this.type = 0;
            this.section = section;
            this.row = -1;
            this.text = text;
            this.view = null;
        }

        void setHeaderView(final View view, final int section) {
            this.type = 3;
            this.section = section;
            this.row = -1;
            this.text = null;
            this.view = view;
        }
    }

    enum TableStyle {
        Plain,
        Grouped
    }

    /**
     * Callbacks the table pulls from. The five abstract methods must be supplied; the rest default
     * to no headers or footers, no hidden sections, selectable rows and no click handling.
     */
    static abstract class TableDelegate {
        abstract int numberOfSections();

        abstract int numberOfRows(final int section);

        /**
         * Must fall from 0 to customViewTypeCount minus one, or getItemViewType throws.
         */
        abstract int rowViewType(final int section, final int row);

        abstract int customViewTypeCount();

        /**
         * reuseView is a reset recycled cell or null; when called from getView, the result must be
         * non-null.
         */
        abstract TableViewCell cellAt(final int section, final int row, final TableViewCell reuseView);

        boolean canSelectRow(final int section, final int row) {
            return true;
        }

        void onRowClick(final int section, final int row, final TableViewCell cell) { }

        boolean onRowLongClick(final int section, final int row, final TableViewCell cell) {
            return false;
        }

        boolean isSectionHidden(final int section) {
            return false;
        }

        /**
         * Called by setDelegate after the delegate is stored.
         */
        void attach(final TableView tableView) { }

        String footerText(final int section) {
            return null;
        }

        String headerText(final int section) {
            return null;
        }

        View footerView(final int section) {
            return null;
        }

        View headerView(final int section) {
            return null;
        }
    }
}
