/*
 * Dialog for picking one metric field, shown either as a top-level list or as a list filtered to
 * one page category. At the top level (category None), fields without a page type appear directly,
 * and fields with one are merged into a single row per page type. Tapping a navigable row opens a
 * nested dialog of the same class for that category, and its listener reports the choice upward
 * and dismisses this dialog, so the whole stack closes on a pick. The setters must run before
 * show, which needs items and selection to be non-null. reset nulls every field, so the dialog
 * must be reconfigured before it is shown again.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class CategoryPickerDialog extends FadingAlertDialog {
  /**
   * Text colour used for the row that matches the current selection.
   */
  private static final int checkColor = ThemeColors.selectedTextColor;
  private CharSequence title;
  private CharSequence backLabel;
  /**
   * None means the top-level list; any other value restricts rows to fields of that page type.
   */
  private StopwatchPageType category;
  private OptionList sectionData;
  private ArrayList items;
  private MetricField selection;
  private ActivityTypeInfo formatter;
  private CharSequence subtitle;
  private boolean showWeather;
  private TableView listView;
  private SelectListener selectListener;

  CategoryPickerDialog(Context context) {
    super(context);
    setDefaults();
  }

  private void setDefaults() {
    // A blank title by default, because show passes the title to the base dialog only when it is
    // non-null.
    title = " ";
    category = StopwatchPageType.None;
    selection = MetricField.None;
  }

  /**
   * Row ids mix metric field values with page-type codes, so this test is what separates category
   * rows, which open a sub-list, from field rows, which are picked directly.
   */
  private boolean isNavigable(int category) {
    return category == StopwatchPageType.CurrentSplit.getCode() ||
      category == StopwatchPageType.PreviousSplit.getCode() ||
      category == StopwatchPageType.TrailingSplit.getCode() ||
      category == StopwatchPageType.CurrentInterval.getCode() ||
      category == StopwatchPageType.PreviousInterval.getCode() ||
      category == StopwatchPageType.Competitors.getCode() ||
      category == StopwatchPageType.Odometer.getCode() ||
      category == StopwatchPageType.Link.getCode() ||
      category == StopwatchPageType.PeakPower.getCode() ||
      category == StopwatchPageType.Labs.getCode() ||
      category == StopwatchPageType.AveragePower.getCode();
  }

  private void setBackLabel(CharSequence label) {
    backLabel = label;
  }

  @Override
  void reset() {
    // Clears the table's data and drops every reference before the base reset, so nothing from
    // this configuration survives into a later show.
    selectListener = null;
    if (listView != null) {
      listView.clearData();
      listView = null;
    }
    items = null;
    category = null;
    title = null;
    backLabel = null;
    formatter = null;
    selection = null;
    subtitle = null;
    sectionData = null;

    super.reset();
  }

  void setFormatter(ActivityTypeInfo formatter) {
    this.formatter = formatter;
  }

  void setSelectListener(SelectListener listener) {
    selectListener = listener;
  }

  void setSelection(MetricField value) {
    selection = value;
  }

  void setCategory(StopwatchPageType newCategory) {
    category = newCategory;
  }

  void setItems(ArrayList list) {
    items = list;
  }

  void setSubtitle(CharSequence newSubtitle) {
    subtitle = newSubtitle;
  }

  /** Whether the run cell being picked for shows the weather beside the metric. */
  void setShowWeather(boolean show) {
    showWeather = show;
  }

  @Override
  public void setTitle(CharSequence newTitle) {
    title = newTitle;
  }

  @Override
  public void show() {
    Context context = getActiveContext();
    if (context == null) {
      // It may have been closed from callbacks since then
      return;
    }
    if (title != null) {
      super.setTitle(title);
    }
    sectionData = OptionList.create();
    // A field without a page type becomes its own row. Fields with a page type add that page's row
    // only once, at the first such field; for example, two peak-power fields yield one PeakPower
    // row.
    if (category == StopwatchPageType.None) {
      for (MetricField item : (ArrayList<MetricField>)items) {
        // Merge the ranges if appropriate
        StopwatchPageType pageType = AppUtils.getPageType(item);
        if (pageType == StopwatchPageType.None) {
          sectionData.addWithValue(item.getValue(), AppUtils.getFieldTitle(item, formatter));
        } else if (sectionData.valueById(pageType.getCode()) == null) {
          sectionData.addWithValue(pageType.getCode(), AppUtils.getPageTitle(pageType));
        }
      }
    } else {
      // In a sub-list, only fields whose page type equals this dialog's category are kept.
      for (MetricField item : (ArrayList<MetricField>)items) {
        if (AppUtils.getPageType(item) == category) {
          sectionData.addWithValue(item.getValue(), AppUtils.getFieldTitle(item, formatter));
        }
      }
    }
    switch (category) {
      case PeakPower: case AveragePower:
        // Keep the original order for these
        break;
      // Every other category, including None, goes through refresh.
      default:
        sectionData.refresh();
        break;
    }
    listView = new TableView(context);

    listView.setDelegate(new TableView.TableDelegate() {
      @Override
      int numberOfSections() {
        return 1;
      }

      @Override
      int numberOfRows(int section) {
        return sectionData.size();
      }

      @Override
      int customViewTypeCount() {
        // rowViewType returns the raw row id, so the type count must cover every id from 0 to
        // maxId; a largest id of 40 needs 41 types.
        return sectionData.maxId() + 1;
      }

      @Override
      int rowViewType(int section, int row) {
        return sectionData.idAt(row);
      }

      @Override
      TableViewCell cellAt(int section, int row, TableViewCell cell) {
        int pageId = sectionData.idAt(row);
        // A new cell is made only when none is recycled and the context is still alive; otherwise
        // null is returned.
        if (cell == null) {
          Context context = getActiveContext();
          if (context != null) {
            cell = new TableViewCell(context);
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
          }
        }
        if (cell != null) {
          cell.setText((CharSequence)sectionData.valueAt(row));
          // Category rows always show a disclosure indicator, and they get a check-mark detail
          // text only when the current selection's page type is this row.
          if (isNavigable(pageId)) {
            StopwatchPageType pageType = AppUtils.getPageType(selection);
            cell.resetTitleFont();
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            if (pageType.getCode() == pageId) {
              cell.setTextColor(checkColor);
              cell.setDetailText("\u2713");
            } else {
              cell.updateTitleColor();
            }
          } else {
            // Field rows get the checkmark accessory only when the selection's value equals this
            // row's id; all other rows clear both the accessory and the detail text.
            if (selection.getValue() == pageId) {
              cell.setTextColor(checkColor);
              cell.setDetailText(null);
              cell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
            } else {
              cell.updateTitleColor();
              cell.setDetailText(null);
              cell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
          }
        }
        return cell;
      }

      @Override
      void onRowClick(int section, int row, TableViewCell cell) {
        int pageId = sectionData.idAt(row);
        if (isNavigable(pageId)) {
          Context context = getActiveContext();
          if (context != null) {
            // The nested dialog shares items, formatter and the current selection, and it is given
            // a Back label in place of Cancel.
            CategoryPickerDialog subDialog = new CategoryPickerDialog(context);
            subDialog.setItems(items);
            StopwatchPageType pageType = StopwatchPageType.fromCode(pageId);
            subDialog.setCategory(pageType);
            subDialog.setTitle(AppUtils.getPageTitle(pageType));
            subDialog.setBackLabel(AppUtils.getLocalizedString("Back"));
            subDialog.setFormatter(formatter);
            subDialog.setSelection(selection);
            subDialog.setSelectListener(new SelectListener() {
              @Override
              void onSelected(MetricField value) {
                // Forwards the nested pick to this dialog's listener, then closes this dialog as
                // well.
                if (selectListener != null) {
                  selectListener.onSelected(value);
                }
                dismiss();
              }
            });
            subDialog.show();
          }
        } else {
          // Removes the checkmark from the previously selected row if that cell is currently
          // built; findCellIn can return null for rows not on screen.
          int previousIndex = sectionData.orderOf(selection.getValue());
          if (previousIndex >= 0) {
            TableViewCell previousCell = TableView.findCellIn(listView, 0, previousIndex);
            if (previousCell != null) {
              previousCell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
          }
          cell.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
          // The selection is updated before the listener sees it, then the dialog closes.
          selection = MetricField.fromValue(pageId);
          if (selectListener != null) {
            selectListener.onSelected(selection);
          }
          dismiss();
        }
      }
    });

    TableView.rebuildIfPresent(listView);
    // orderOf returns a negative value when the id is absent, which skips scrolling. At the top
    // level, a selection inside a page scrolls to that page's row instead.
    int scrollPosition = sectionData.orderOf(selection.getValue());
    if (category == StopwatchPageType.None) {
      StopwatchPageType pageType = AppUtils.getPageType(selection);
      if (pageType != StopwatchPageType.None) {
        scrollPosition = sectionData.orderOf(pageType.getCode());
      }
    }
    if (scrollPosition >= 0) {
      listView.scrollToRow(0, scrollPosition, true);
    }
    int padding = AppUtils.dialogMargin;
    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    lp2.setMargins(padding, 0, padding, AppUtils.dialogBottomMargin);
    ContentLayout layout = new ContentLayout(context);
    layout.addView(listView, lp2);
    setContentLayout(layout);

    // Sub-dialogs show their Back label; a top-level dialog falls back to the localized Cancel.
    setNegativeButton(AppUtils.isEmpty(backLabel) ? AppUtils.getLocalizedString("Cancel") : backLabel);
    setListener(new FadingAlertDialog.DialogListener() {
      @Override
      void onShown() {
        // Only the top level does this, so nested dialogs, whose category is never None, do not
        // open further levels on their own.
        if (category == StopwatchPageType.None) {
          // Quickly pop up to the currently selected item
          StopwatchPageType pageType = AppUtils.getPageType(selection);
          if (pageType != StopwatchPageType.None) {
            Context context = getActiveContext();
            if (context != null) {
              CategoryPickerDialog subDialog = new CategoryPickerDialog(context);
              subDialog.setItems(items);
              subDialog.setCategory(pageType);
              subDialog.setTitle(AppUtils.getPageTitle(pageType));
              subDialog.setBackLabel(AppUtils.getLocalizedString("Back"));
              subDialog.setFormatter(formatter);
              subDialog.setSelection(selection);
              subDialog.setSelectListener(new SelectListener() {
                @Override
                void onSelected(MetricField value) {
                  if (selectListener != null) {
                    selectListener.onSelected(value);
                  }
                  dismiss();
                }
              });
              subDialog.show();
            }
          }
        }
      }
    });
    // The base dialog is shown only after the content, the negative button and the listener are
    // all in place.
    super.show();
  }

  /**
   * Callback receiving the picked field. Nested dialogs wrap it so the pick reaches the outermost
   * listener.
   */
  abstract static class SelectListener {
    abstract void onSelected(MetricField value);
  }
}
