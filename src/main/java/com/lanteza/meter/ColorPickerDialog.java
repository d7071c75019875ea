/*
 * Shows the color choices as a one-section table in a dialog. Call the setters before show,
 * because show reads style, checkmarks and source once to build the table. Each cell's text, font,
 * colors and checkmark come from the source whenever the table asks for a row. A tap reports the
 * row to the source and dismisses the dialog. reset drops the source and the table, so a later
 * show needs setSource again.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Dialog listing color choices, each row a sample text in its color and font on its swatch. The
 * source supplies the rows and hears the tapped one; with checkmarks on, the selected rows show
 * one.
 */
final class ColorPickerDialog extends FadingAlertDialog {
    private TableView.TableStyle style = TableView.TableStyle.Plain;
    private boolean checkmarks;
    private ColorSource source;
    private TableView listView;

    ColorPickerDialog(Context context) {
        super(context);
    }

    void setStyle(TableView.TableStyle style) {
        this.style = style;
    }

    void setCheckmarks(boolean checkmarks) {
        this.checkmarks = checkmarks;
    }

    void setSource(ColorSource source) {
        this.source = source;
    }

    @Override
    void reset() {
        // With the source cleared, a later show returns without opening anything.
        source = null;
        if (listView != null) {
            listView.clearData();
            listView = null;
        }
        super.reset();
    }

    @Override
    public void show() {
        final Context context = getOwnerContext();
        // Without an owner context or a source, show quietly does nothing.
        if (context == null || source == null) {
            return;
        }
        listView = new TableView(context);
        listView.setStyle(style);
        listView.setDelegate(new TableView.TableDelegate() {
            @Override
            int numberOfSections() {
                return 1;
            }

            @Override
            int numberOfRows(int section) {
                // The delegate reads the source field on every call. If it has been cleared while
                // the dialog is open, the table reports zero rows.
                return source != null ? source.getItemCount() : 0;
            }

            @Override
            int rowViewType(int section, int row) {
                return 0;
            }

            @Override
            int customViewTypeCount() {
                return 1;
            }

            @Override
            TableViewCell cellAt(int section, int row, TableViewCell cell) {
                // Cells are reused. A new cell gets the blue selection style once, and every
                // property below is set on each call so nothing from the previous row shows
                // through.
                if (cell == null) {
                    cell = new TableViewCell(context);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                }
                cell.setText(source.subtitleFor(row));
                cell.setTextFont(source.fontFor(row));
                Integer color = source.defaultColor(row);
                if (color != null) {
                    cell.setTextColor(color);
                } else {
                    // When the source gives no color, the cell's own title color is restored
                    // rather than keeping a reused cell's color.
                    cell.updateTitleColor();
                }
                Integer swatch = source.swatchColor(row);
                // A null swatch falls back to the table cell's default background.
                cell.setBackgroundColor(swatch != null ? swatch : TableViewCell.backgroundColor);
                // A row shows a checkmark only when checkmarks are on and the source marks that
                // row selected.
                boolean checked = checkmarks && source.isSelected(row);
                cell.setAccessoryType(checked ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
                return cell;
            }

            @Override
            void onRowClick(int section, int row, TableViewCell cell) {
                if (source != null) {
                    source.onItemSelected(row);
                }
                // Dismissed after every tap, even when there was no source to tell.
                dismiss();
            }
        });
        TableView.rebuildIfPresent(listView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list fills the dialog, with dialogMargin on both sides, no top margin and
        // dialogBottomMargin at the bottom.
        params.setMargins(AppUtils.dialogMargin, 0, AppUtils.dialogMargin, AppUtils.dialogBottomMargin);
        ContentLayout layout = new ContentLayout(context);
        layout.addView(listView, params);
        setView(layout);

        // Cancel is the only button added here, and it closes without reporting a row.
        setNegativeButton(AppUtils.localize("Cancel"));
        super.show();
    }

    /**
     * The rows of the dialog, by position.
     */
    abstract static class ColorSource {
        abstract int getItemCount();

        abstract FontStyle fontFor(int row);

        /** The row's background, a sample of the page the color is shown on. */
        abstract Integer swatchColor(int row);

        /**
         * Null leaves the text in the cell's default title color.
         */
        abstract Integer defaultColor(int row);

        abstract CharSequence subtitleFor(int row);

        abstract boolean isSelected(int row);

        abstract void onItemSelected(int row);
    }
}
