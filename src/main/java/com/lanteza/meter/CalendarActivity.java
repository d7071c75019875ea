/*
 * Shows a month calendar above a table listing the runs of the selected day, and lets the user
 * open, mark, edit, delete or add entries. refresh builds a TimelineBuilder of runs, applyLayout
 * sizes and shows the month, and updateSections merges those runs into the day views, rating each
 * day's icon and highlighting days with open planned items. The selected date and visible month
 * are static, so they outlive each instance of the activity until clearSelection resets them. The
 * table reads its rows from the selected day's children through getSelectedSection, so each
 * selection change ends in a table rebuild.
 */
package com.lanteza.meter;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class CalendarActivity extends MeterActivity {
    private TableView table;
    private CalendarView calendarView;
    /**
     * Maps each ComparisonRank to its icon; filled by loadIcons and read when rating days and
     * building row icons.
     */
    private Map iconMap;
    /**
     * Run list rebuilt on every refresh; updateSections merges its runs into the calendar's day
     * views.
     */
    private TimelineBuilder sectionList;
    /**
     * Date parsed from the stored calendarDate flag; while it is set, each refresh selects it and
     * shows its month.
     */
    private CalendarDate initialDate;
    /**
     * Opens a modal run editor for a new entry in the default time zone, starting at noon of the
     * selected day, or at the current moment when no day is selected.
     */
    private void startNewEntry() {
        Timestamp startDate = null;
        MeterValueView selectedSection = getSelectedSection();
        if (selectedSection != null) {
            Calendar calendar = selectedSection.getEntry().getCalendar();
            // Zeroing everything below the hour puts the start at exactly 12:00:00.000 of the
            // selected day instead of whatever time the day view's calendar carried.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startDate = new Timestamp(calendar.getTime());
        } else {
            startDate = Timestamp.now();
        }
        TimeZone selectedTimeZone = TimeZone.getDefault();
        RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
        intent.setStartDate(startDate);
        intent.setTimeZone(selectedTimeZone);
        intent.setModal(true);
        intent.start(getThisContext());
    }
    /**
     * Merges the run list into the day views in one pass, then derives each day's icon and
     * highlight. sectionIndex is shared across days and only moves forward, so both the day views
     * and the runs must be in ascending date order for every run to meet its day; runs dated
     * before a day are passed over, and the first run after it is kept for the next day.
     */
    private void updateSections() {
        MeterValueView[] sections = calendarView.getValueViews();
        int sectionIndex = 0;
        for (MeterValueView section : sections) {
            for (; sectionIndex < sectionList.getRuns().size(); sectionIndex++) {
                RunListBase.RunSummary current = (RunListBase.RunSummary)sectionList.getRuns().get(sectionIndex);
                CalendarDate date = new CalendarDate(current.getCalendar());
                // Negative means the run falls after this day, so stop and keep it for the next
                // day; zero means the same day; positive means the run is earlier and is skipped.
                int comparison = section.getEntry().compareTo(date);
                if (comparison < 0)
                    break;
                else if (comparison == 0) {
                    // Children are matched by sort order, so calling this again on the same views
                    // adds no duplicates.
                    boolean found = false;
                    for (RunListBase.RunSummary sub : (ArrayList<RunListBase.RunSummary>)section.getChildren()) {
                        if (sub.getSortOrder() == current.getSortOrder()) {
                            found = true;
                            break;
                        }
                    }
                    if (found == false)
                        section.getChildren().add(current);
                }
            }
        }
        for (MeterValueView section : sections) {
            if (section.getChildren().isEmpty() == false) {
                // Keeps the child status with the highest RouteStore index, starting from None;
                // for example, children rated Median and Best give the icon of whichever of the
                // two has the higher index.
                ComparisonRank rating = ComparisonRank.None;
                for (RunListBase.RunSummary current : (ArrayList<RunListBase.RunSummary>)section.getChildren()) {
                    int ratingIndex = RouteStore.indexOfRating(rating);
                    int timingIndex = RouteStore.indexOfRating(current.getStatus());
                    if (timingIndex > ratingIndex)
                        rating = current.getStatus();
                }
                section.setIconDrawable((Drawable)iconMap.get(rating));
            }
        }
        // A day is highlighted when any flagged child's previous run is not yet done; the flag is
        // reset first so days that lost such a child are cleared.
        for (MeterValueView section : sections) {
            section.setHighlighted(false);
            for (RunListBase.RunSummary current : (ArrayList<RunListBase.RunSummary>)section.getChildren()) {
                if (current.isFlagged() && current.getPreviousRun().isDone() == false) {
                    section.setHighlighted(true);
                    break;
                }
            }
        }
        // Reapplies the selection after the day views have been updated.
        calendarView.setSelectedDate(selectedDate);
    }
    /**
     * Builds the row for the selected day's child at row, reusing the recycled cell when one is
     * given; the table has one section, so section is not read.
     */
    private TableViewCell createCell(int section, int row, TableViewCell reusable) {
        PickerDialog cell = null;
        if (reusable != null)
            cell = (PickerDialog)reusable;
        else
            cell = new PickerDialog(getThisContext());
        RunListBase.RunSummary run = getEntry(row);
        if (run != null) {
            ActionEvent entry = createEntryIcon(run);
            cell.setSelected(entry);
        }
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        return cell;
    }
    /**
     * Static, so the shown month and selected day carry over to later instances of this activity;
     * a null selectedDate means no day is chosen and the table is empty.
     */
    private static CalendarDate visibleMonth;
    private static CalendarDate selectedDate;
    /**
     * Called when the first weekday setting changes, so the next refresh falls back to the current
     * month with nothing selected.
     */
    static void clearSelection() {
        visibleMonth = null;
        selectedDate = null;
    }
    /**
     * Tapping a flagged entry opens a menu to toggle its done state, edit it in its plan, or
     * cancel; tapping any other entry opens the modal run viewer over all runs of the selected
     * day.
     */
    private void showEntryMenu(final int section, final int row, TableViewCell cell) {
        final RunListBase.RunSummary run = getEntry(row);
        if (run != null) {
            if (run.isFlagged()) {
                PopupMenuWrapper dialog = new PopupMenuWrapper(getThisContext(), cell);
                // Item 1 offers to undo a done activity and item 0 to mark it done; both lead to
                // the same toggle below.
                if (run.getPreviousRun().isDone())
                    dialog.addItem(1, AppUtils.getString("NotDone"));
                else
                    dialog.addItem(0, AppUtils.getString("Done"));
                dialog.addItem(2, AppUtils.getString("Edit"));
                dialog.addEntry(3, AppUtils.getString("Cancel"));
                dialog.setListener(new PopupMenuWrapper.ItemClickListener() {
                    void onItemSelected(PopupMenuWrapper dialog, int which) {
                        if (which == 0 || which == 1 || which == 2) {
                            // The row is read again when an item is chosen, and nothing happens if
                            // it no longer holds a flagged run or its activity is not found in any
                            // plan.
                            RunListBase.RunSummary currentRun = getEntry(row);
                            if (currentRun != null && currentRun.isFlagged()) {
                                UserActivity activity = currentRun.getPreviousRun();
                                TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(activity.getId());
                                if (location != null) {
                                    if (which == 0 || which == 1) {
                                        activity.setDone(activity.isDone() == false);
                                        activity.saveToDatabase();
                                        // After marking it done, the run viewer opens for that
                                        // activity; undoing opens nothing.
                                        if (activity.isDone()) {
                                            RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
                                            intent.setActivityId(activity.getId());
                                            intent.setModal(true);
                                            intent.start(getThisContext());
                                        }
                                    } else {
                                        ActivityActivity.ActivityExtras extras = new ActivityActivity.ActivityExtras();
                                        extras.setPlanId(location.getPlan().getPlanId());
                                        extras.setPlanActivityIndex(location.getIndex());
                                        extras.setEditing(true);
                                        extras.start(getThisContext());
                                    }
                                    // Rebuilds the run list and calendar so the new done state
                                    // shows in the icons and highlight.
                                    refresh();
                                }
                            }
                        }
                    }
                });
                dialog.show();
            } else {
                // getEntry found a run, so the selected section exists; its children's sort orders
                // become the run id list, and row is the tapped entry's position in that list.
                ArrayList sortOrderList = new ArrayList();
                for (RunListBase.RunSummary item : (ArrayList<RunListBase.RunSummary>)getSelectedSection().getChildren()) {
                    sortOrderList.add(Integer.valueOf(item.getSortOrder()));
                }
                RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
                intent.setRunIndex(row);
                intent.setRunIds(sortOrderList);
                intent.setModal(true);
                intent.start(getThisContext());
                refresh();
            }
        }
    }
    private void putIcon(String name, ComparisonRank timing) {
        Drawable drawable = AppUtils.loadDrawable(name);
        iconMap.put(timing, drawable);
    }
    /**
     * Must run before any refresh, since updateSections and createEntryIcon look up icons here.
     */
    private void loadIcons() {
        iconMap = new HashMap();
        putIcon("best.png", ComparisonRank.Best);
        putIcon("better.png", ComparisonRank.Better);
        putIcon("median.png", ComparisonRank.Median);
        putIcon("worse.png", ComparisonRank.Worse);
        putIcon("worst.png", ComparisonRank.Worst);
        putIcon("none.png", ComparisonRank.None);
    }
    /**
     * Long click handler: offers deletion of the row's run behind a confirmation dialog and
     * returns true to consume the click, or false when the row holds no run.
     */
    private boolean showDeleteMenu(final int section, final int row, TableViewCell cell) {
        final RunListBase.RunSummary run = getEntry(row);
        if (run != null) {
            PopupMenuWrapper dialog = new PopupMenuWrapper(getThisContext(), cell);
            dialog.addItem(1, AppUtils.getString("DeleteRunButton"));
            dialog.addEntry(0, AppUtils.getString("Cancel"));
            dialog.setListener(new PopupMenuWrapper.ItemClickListener() {
                void onItemSelected(PopupMenuWrapper dialog, int which) {
                    if (which == 1) {
                        // The sort order is captured now, so the confirmation deletes the run
                        // chosen here even if the table changes before OK is pressed.
                        final int sortOrder = run.getSortOrder();
                        UserActivity activity = ActivityStore.getActivity(sortOrder);
                        String message = activity.getWarningFormat("Delete%sWarning");
                        FadingAlertDialog confirmDialog = new FadingAlertDialog(getThisContext());
                        confirmDialog.setTitle(AppUtils.getString("AreYouSureTitle"));
                        confirmDialog.setMessage(message);
                        confirmDialog.setNegativeButton(AppUtils.getString("Cancel"));
                        confirmDialog.setPositiveButton(AppUtils.getString("OK"));
                        confirmDialog.setListener(new FadingAlertDialog.DialogListener() {
                            void onPositive() {
                                ActivityStore.deleteActivity(sortOrder, "calendarActivity");
                                refresh();
                            }
                        });
                        confirmDialog.show();
                    }
                }
            });
            dialog.show();
            return true;
        } else
            return false;
    }
    /**
     * Used by the table delegate as customViewTypeCount, so all rows share one view type.
     */
    private int getSectionCount() {
        return 1;
    }
    /**
     * Row count equals the number of the selected day's children, and is zero with no day
     * selected.
     */
    private int getRowCount(int section) {
        MeterValueView selectedSection = getSelectedSection();
        return selectedSection != null ? selectedSection.getChildren().size() : 0;
    }
    /**
     * Used by the table delegate as numberOfSections, so the table has a single section.
     */
    private int getFooterCount() {
        return 1;
    }
    /**
     * Reloads runs and redraws. With initialDate set, every refresh jumps to that date and its
     * month; otherwise the current visible month is kept, defaulting to this month on first use.
     */
    private void refresh() {
        sectionList = new TimelineBuilder(StatsPeriod.Calendar, true);
        if (initialDate != null) {
            selectedDate = initialDate;
            visibleMonth = initialDate.startOfMonth();
            applyLayout();
            saveSelection();
        } else {
            if (visibleMonth == null)
                visibleMonth = CalendarDate.today().startOfMonth();
            applyLayout();
        }
    }
    /**
     * Used by the delegate as rowViewType, so every row has view type 0.
     */
    private int getHeaderHeight(int section, int row) {
        return 0;
    }
    /**
     * Returns null when no day is selected or row is past the end of its children; callers then
     * leave the row without an entry.
     */
    private RunListBase.RunSummary getEntry(int row) {
        MeterValueView selectedSection = getSelectedSection();
        if (selectedSection != null) {
            ArrayList children = selectedSection.getChildren();
            if (row < children.size())
                return (RunListBase.RunSummary)children.get(row);
            else
                return null;
        } else
            return null;
    }
    /**
     * Flagged runs show their previous activity and the others an entry keyed by sort order; both
     * get the icon for the run's status.
     */
    private ActionEvent createEntryIcon(RunListBase.RunSummary run) {
        ActionEvent meter;
        if (run.isFlagged()) {
            UserActivity activity = run.getPreviousRun();
            meter = new ActionEvent(activity);
        } else
            meter = new ActionEvent(HistoryType.Calendar, run.getSortOrder());
        meter.setDrawable((Drawable)iconMap.get(run.getStatus()));
        return meter;
    }
    /**
     * Finds the shown day view matching selectedDate, or null when nothing is selected or the date
     * is not among the shown day views.
     */
    private MeterValueView getSelectedSection() {
        if (selectedDate != null) {
            for (MeterValueView section : calendarView.getValueViews()) {
                if (section.getEntry().isSameDay(selectedDate))
                    return section;
            }
        }
        return null;
    }
    static final class CalendarActivityDescriptor extends ActivityIntent {
        CalendarActivityDescriptor() {
            super(CalendarActivity.class);
        }
    }
    /**
     * Short path for a selection change within the shown month: marks the day and rebuilds the
     * table without laying out the calendar again.
     */
    private void saveSelection() {
        calendarView.setSelectedDate(selectedDate);
        TableView.rebuildIfPresent(table);
    }
    /**
     * Splits the vertical space by layout weights: the calendar gets 1.25 plus one per week row,
     * and the table gets the rest of 12 in portrait or 9 in landscape. A five-week month in
     * portrait gives 6.25 to the calendar and 5.75 to the table; a six-week month in landscape
     * gives 7.25 and 1.75.
     */
    private void applyLayout() {
        Point screenSize = AppUtils.getScreenSize();
        boolean isHorizontal = screenSize.x > screenSize.y;
        float minimumHeight = isHorizontal ? 9 : 12;
        float rowHeight = 1.25f + (1f * visibleMonth.getWeekCount());
        LinearLayout.LayoutParams calendarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, rowHeight);
        calendarView.setLayoutParams(calendarParams);
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, minimumHeight - rowHeight);
        table.setLayoutParams(tableParams);
        // The month is shown first, so the selection and updateSections then work on the day views
        // of this month.
        calendarView.showMonth(visibleMonth, isHorizontal);
        calendarView.setSelectedDate(selectedDate);
        updateSections();
        TableView.rebuildIfPresent(table);
    }
    /**
     * Stacks the calendar above the table in a vertical LinearLayout; the weights set in
     * applyLayout divide the height between them.
     */
    View createContentView() {
        LinearLayout layout = new LinearLayout(getThisContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        calendarView = new CalendarView(getThisContext());
        calendarView.setListener(new CalendarView.CalendarViewListener() {
            void onSelect(CalendarView calendar, CalendarDate date) {
                // Choosing a day in another month needs a full layout, a new day in the same month
                // only needs saveSelection, and choosing the selected day again does nothing.
                boolean selectionChanged = selectedDate == null || date.isSameDay(selectedDate) == false;
                boolean monthChanged = date.isSameMonth(visibleMonth) == false;
                if (selectionChanged)
                    selectedDate = date;
                if (monthChanged) {
                    visibleMonth = selectedDate.startOfMonth();
                    applyLayout();
                } else if (selectionChanged)
                    saveSelection();
            }
            void onPrevious(CalendarView calendar) {
                visibleMonth = visibleMonth.previousMonth();
                // A selection the calendar does not contain is dropped, leaving the table empty.
                if (selectedDate != null && calendar.contains(selectedDate) == false)
                    selectedDate = null;
                applyLayout();
            }
            void onNext(CalendarView calendar) {
                visibleMonth = visibleMonth.nextMonth();
                if (selectedDate != null && calendar.contains(selectedDate) == false)
                    selectedDate = null;
                applyLayout();
            }
        });
        layout.addView(calendarView);
        table = new TableView(getThisContext());
        // The delegate maps table callbacks onto the activity's helpers; the names do not line up
        // one to one, e.g. numberOfSections uses getFooterCount.
        table.setDelegate(new TableView.TableDelegate() {
            int numberOfSections() {
                return getFooterCount();
            }
            int numberOfRows(int index) {
                return getRowCount(index);
            }
            int customViewTypeCount() {
                return getSectionCount();
            }
            int rowViewType(int section, int row) {
                return getHeaderHeight(section, row);
            }
            TableViewCell cellAt(int section, int row, TableViewCell view) {
                return createCell(section, row, view);
            }
            void onRowClick(int section, int row, TableViewCell view) {
                showEntryMenu(section, row, view);
            }
            boolean onRowLongClick(int section, int row, TableViewCell view) {
                return showDeleteMenu(section, row, view);
            }
        });
        layout.addView(table);
        return layout;
    }
    /**
     * Loads icons, then reads the calendarDate flag in yyyy-MM-dd form into initialDate; an empty
     * flag leaves it null, and a parse failure shows the error in a dialog and also leaves it
     * null.
     */
    void onContentReady() {
        super.onContentReady();
        loadIcons();
        setTitle(AppUtils.getString("TabCalendar"));
        String text = FlagStore.get("calendarDate");
        if (AppUtils.isNotEmpty(text)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", AppUtils.defaultLocale);
            Calendar calendar = AppUtils.newCalendar();
            try {
                Date date = formatter.parse(text);
                if (date != null) {
                    calendar.setTime(date);
                    initialDate = new CalendarDate(calendar);
                }
            } catch (ParseException e) {
                FadingAlertDialog errorDialog = new FadingAlertDialog(this);
                errorDialog.setTitle("SimEnv JSON Error");
                errorDialog.setMessage(e.toString());
                errorDialog.setPositiveButton(AppUtils.getString("OK"));
                errorDialog.show();
            }
        }
    }
    /**
     * Adds a Today item that shows and selects the current date, and an Add item that starts a new
     * entry.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem todayItem = menu.add(AppUtils.getString("Today"));
        todayItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        todayItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                CalendarDate today = CalendarDate.today();
                boolean selectionChanged = selectedDate == null || today.isSameDay(selectedDate) == false;
                boolean monthChanged = today.isSameMonth(visibleMonth) == false;
                if (selectionChanged)
                    selectedDate = today;
                // A month change lays out the calendar again; saveSelection then runs whenever the
                // selected day changed, even after that layout.
                if (monthChanged) {
                    visibleMonth = selectedDate.startOfMonth();
                    applyLayout();
                }
                if (selectionChanged)
                    saveSelection();
                return true;
            }
        });
        MenuItem addItem = menu.add(AppUtils.getString("Add"));
        Drawable drawable = AppUtils.loadTintedDrawable("icon_add.png", ThemeColors.menuIconTint);
        addItem.setIcon(drawable);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                startNewEntry();
                return true;
            }
        });
        return true;
    }
    /**
     * Drops references held by this instance; the static visibleMonth and selectedDate are left as
     * they are, so the next instance starts on them.
     */
    protected void onDestroy() {
        calendarView = null;
        if (table != null) {
            table.clearData();
            table = null;
        }
        iconMap = null;
        sectionList = null;
        initialDate = null;
        super.onDestroy();
    }
    /**
     * Refreshes on every launch state update, so the run list is rebuilt each time.
     */
    void updateLaunchState() {
        super.updateLaunchState();
        refresh();
    }
}
