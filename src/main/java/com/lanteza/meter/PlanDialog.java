/*
 * Dialog that shows a training plan's scheduling settings in a grouped table and edits them in
 * place. buildPlanRows decides which rows exist from the plan's schedule mode, the table delegate
 * renders and handles them, and every change is saved to the plan, its calendar entries are synced
 * or refreshed, and the affected cell or the whole table is redrawn. setPlan must be called before
 * show, which otherwise returns without showing; the Done button calls the optional DoneCallback.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.DateFormat;

final class PlanDialog extends FadingAlertDialog
{
  /**
   * Optional; invoked from the positive button.
   */
  private DoneCallback doneCallback;
  private TrainingPlans plan;
  private DateFormat dateFormat;
  private MarkerTable planRows;
  /**
   * Option labels keyed by CalendarStart values, shared by the detail text and the start-mode
   * picker.
   */
  private OptionList startTypeLabels;
  /**
   * Weekday labels with ids 1 to 7.
   */
  private OptionList weekdayLabels;
  private TableView listView;

   PlanDialog(Context context)
  {
    super(context);
    initLabels();
  }

  /**
   * Called from the constructor; both option lists feed the pickers opened from rows.
   */
  private void initLabels()
  {
    dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    startTypeLabels = OptionList.create();
    startTypeLabels.addText(CalendarStart.StartDate.getValue(), AppUtils.localize("PlanStartDate"));
    startTypeLabels.addText(CalendarStart.StartWeekday.getValue(), AppUtils.localize("PlanStartWeekday"));
    startTypeLabels.addText(CalendarStart.None.getValue(), AppUtils.localize("PlanStartNone"));

    weekdayLabels = OptionList.create();
    for (int w = 1; w <= 7; w++)
    {
      weekdayLabels.addText(w, AppUtils.weekdayName(w));
    }
  }

  private void buildPlanRows()
  {
    // Rebuilt from scratch each time, so a mode change removes the row of the previous mode.
    planRows = MarkerTable.create();
    planRows.addValue(0, AppUtils.localize("PlanStart"));
    CalendarStart startType = plan.getScheduleMode();
    // Row 0 always exists; StartDate adds row 1 and StartWeekday adds row 2, while any other mode
    // shows only row 0.
    if (startType == CalendarStart.StartDate)
    {
      planRows.addValue(1, AppUtils.localize("PlanStartDate"));
    }
    else if (startType == CalendarStart.StartWeekday)
    {
      planRows.addValue(2, AppUtils.localize("PlanStartWeekday"));
    }
  }

  @Override
  void reset()
  {
    doneCallback = null;
    plan = null;
    dateFormat = null;
    planRows = null;
    startTypeLabels = null;
    weekdayLabels = null;
    if (listView != null)
    {
      // Releases the table's data before dropping the view reference.
      listView.clearData();
      listView = null;
    }

    super.reset();
  }

  void setDoneCallback(DoneCallback callback)
  {
    doneCallback = callback;
  }

  void setPlan(TrainingPlans plan)
  {
    this.plan = plan;
  }

  @Override
   public void show()
  {
    if (plan == null)
    {
      return;
    }

    // Without an owner context no views can be created, so nothing is shown.
    Context context = getOwnerContext();
    if (context == null)
    {
      return;
    }

    setTitle(AppUtils.localize("Plan"));
    buildPlanRows();
    listView = new TableView(context);
    listView.setStyle(TableView.TableStyle.Grouped);
    listView.setDelegate(new TableView.TableDelegate()
    {
      @Override
      int numberOfSections()
      {
        // Sections and rows both come from planRows, so rebuilding planRows changes the table
        // shape.
        return planRows.size();
      }

      @Override
      int customViewTypeCount()
      {
        return 1;
      }

      @Override
      int numberOfRows(int section)
      {
        return planRows.countMatching(section);
      }

      @Override
      int rowViewType(int section, int row)
      {
        return 0;
      }

      @Override
      TableViewCell cellAt(int section, int row, TableViewCell reusableView)
      {
        TableViewCell cell = reusableView;
        // The switch cases below match the values passed to addValue in buildPlanRows.
        int type = planRows.indexOfPair(section, row);
        // When reuse gives no cell and there is no context, null is returned.
        if (cell == null)
        {
          Context context = getOwnerContext();
          if (context != null)
          {
            cell = new TableViewCell(context);
            cell.setStyle(TableViewCell.CellStyle.Value1);
          }
        }

        if (cell != null)
        {
          cell.setText(planRows.findText(section, row));
          switch (type)
          {
            case 1:
              // A missing start date is set to now on the plan but not saved here.
              Timestamp startDate = plan.getStartDate();
              if (startDate == null)
              {
                startDate = Timestamp.now();
                plan.setStartDate(startDate);
              }

              cell.setDetailText(dateFormat.format(startDate));
              break;

            case 2:
              int day = plan.getWeekStart();
              cell.setDetailText(AppUtils.weekdayName(day));
              break;

            case 0:
              CalendarStart startType = plan.getScheduleMode();
              cell.setDetailText(startTypeLabels.textById(startType.getValue()));
              break;
          }
        }

        return cell;
      }

      @Override
      void onRowClick(int section, int row, TableViewCell cell)
      {
        Context context = getOwnerContext();
        int type = planRows.indexOfPair(section, row);
        switch (type)
        {
          case 1:
            if (context == null)
            {
              return;
            }

            DateTimePickerDialog datePicker = new DateTimePickerDialog(context);
            datePicker.setTitle(AppUtils.localize("PlanStartDate"));
            datePicker.setHideTime(true);
            datePicker.setListener(new DateTimePickerDialog.DialogCallback()
            {
              @Override
              void onShow(DateTimePickerDialog dialog)
              {
                Timestamp date = plan.getStartDate();
                if (date == null)
                {
                  date = Timestamp.now();
                }

                dialog.setDate(date);
              }

              @Override
              void onConfirmed(DateTimePickerDialog dialog, boolean modified)
              {
                // Writes only when the plan had no date or the user changed it, then saves,
                // resyncs calendar dates and redraws only this cell.
                if ((plan.getStartDate() == null) || modified)
                {
                  plan.setStartDate(dialog.getDate());
                  plan.save();
                  plan.syncCalendarDates();
                  TableView.refreshCellIn(listView, section, row);
                }
              }
            });

            datePicker.show();
            break;

          case 2:
            if (context == null)
            {
              return;
            }

            ItemPickerDialog weekdayPicker = new ItemPickerDialog(context);
            weekdayPicker.addItems(weekdayLabels);
            weekdayPicker.setListener(new ItemPickerDialog.ItemListener()
            {
              @Override
              void onItemSelected(int itemId)
              {
                // Weekday ids 1 to 7 from weekdayLabels are stored as the plan's week start.
                plan.setWeekStart(itemId);
                plan.save();
                plan.refreshCalendarEvents();
                TableView.refreshCellIn(listView, section, row);
              }

              @Override
              Integer getSelectedIndex()
              {
                // Preselects the current week start.
                return plan.getWeekStart();
              }
            });

            weekdayPicker.show();
            break;

          case 0:
            if (context == null)
            {
              return;
            }

            ItemPickerDialog startPicker = new ItemPickerDialog(context);
            startPicker.setTitle(AppUtils.localize("PlanStart"));
            startPicker.addItems(startTypeLabels);
            startPicker.setListener(new ItemPickerDialog.ItemListener()
            {
              @Override
              void onItemSelected(int itemId)
              {
                CalendarStart startType = CalendarStart.fromValue(itemId);
                plan.setScheduleMode(startType);
                // StartDate and EndDate need a start date, so now is filled in before saving.
                if ((startType == CalendarStart.StartDate) || (startType == CalendarStart.EndDate))
                {
                  if (plan.getStartDate() == null)
                  {
                    plan.setStartDate(Timestamp.now());
                  }
                }

                plan.save();
                // Date-based modes resync calendar dates; other modes refresh calendar events.
                if ((startType == CalendarStart.StartDate) || (startType == CalendarStart.EndDate))
                {
                  plan.syncCalendarDates();
                }
                else
                {
                  plan.refreshCalendarEvents();
                }

                // Rows depend on the mode, so they are rebuilt and the table reloaded rather than
                // one cell refreshed.
                buildPlanRows();
                TableView.rebuildIfPresent(listView);
              }

              @Override
              Integer getSelectedIndex()
              {
                return plan.getScheduleMode().getValue();
              }
            });
            startPicker.show();
            break;
        }
      }
    });

    // Initial load of the table once the delegate is attached.
    TableView.rebuildIfPresent(listView);
    // Fills the dialog with side and bottom margins from AppUtils.
    ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.setMargins(AppUtils.horizontalMargin, 0, AppUtils.horizontalMargin, AppUtils.bottomMargin);
    SafeFrameLayout content = new SafeFrameLayout(context);
    content.addView(listView, params);
    setView(content);
    setPositiveButton(AppUtils.localize("Done"));
    setListener(new DialogListener()
    {
      @Override
      void onPositive()
      {
        if (doneCallback != null)
        {
          doneCallback.onDone();
        }
      }
    });

    super.show();
  }

  /**
   * Callback run when the user confirms with Done.
   */
  abstract static class DoneCallback
  {
    abstract void onDone();
  }
}
