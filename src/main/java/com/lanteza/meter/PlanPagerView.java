/*
 * Shows the current activity, or every activity of the training plan it belongs to, as swipeable
 * graph pages beside a week-by-day indicator. reloadItems rebuilds the items list that the
 * adapter, the indicator callbacks and the selection helpers all read. Choosing a page or tapping
 * the indicator while the run state is Ready writes the choice back to the plan.
 * onAttachedToWindow builds the pager and indicator, which needs setFragmentManager to have been
 * called first, and onDetachedFromWindow tears them down. Refreshes wait for the indicator to
 * report ready and then follow the last requested mode; a delayed refresh is also posted on
 * attach.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

final class PlanPagerView extends SafeFrameLayout implements PaneController {
    /**
     * Generated once and shared by every instance, so each pager gets the same view id.
     */
    private static final int pagerId = AppUtils.newViewId();
    /**
     * Held weakly, like contextRef, so the view does not keep the fragment manager alive;
     * attaching stops early if it is gone.
     */
    private WeakReference managerRef;
    private SwipeablePager pager;
    private PlanPagerAdapter adapter;
    private PageIndicator indicator;
    /**
     * Set when the indicator reports ready; before that, start calls only record the mode.
     */
    private boolean pendingUpdate;
    private ArrayList items;
    /**
     * Records whether a start call has already refreshed since the indicator last became ready;
     * only startOnlyOnce checks it.
     */
    private boolean refreshed;
    private RecordingMode mode;
    private DelayedTaskQueue autoRefresh;
    private NotificationListener notificationListener;
    private final WeakReference contextRef;

    /**
     * Creates a GraphFragment for each item and, whenever a page is instantiated, binds it to that
     * item's activity and to the done and edit menu.
     */
    private final class PlanPagerAdapter extends FragmentPagerAdapter {
        private Object lastObject;
        private boolean ignoreChanges;

        PlanPagerAdapter(FragmentManager manager) {
            super(manager);
            // items is null when the adapter is built on attach, so the pager starts with zero
            // pages until reloadItems fills the list.
            refreshItems();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Exceptions from the base class while pages are removed or updates finish are caught
            // and dropped, so they do not propagate out of the pager.
            try {
                super.destroyItem(container, position, object);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getCount() {
            return PlanPagerView.this.items != null ? PlanPagerView.this.items.size() : 0;
        }

        // Always report the page as changed so every page is rebuilt on refresh
        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, which makes the pager drop and re-create each page
            // after notifyDataSetChanged.
            return -2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final GraphFragment fragment;
            Object result = super.instantiateItem(container, position);
            // The base class can return a fragment that already exists, so the data and listener
            // are applied again on every instantiation, not only when getItem creates one.
            if (PlanPagerView.this.items != null && position < PlanPagerView.this.items.size() && result instanceof GraphFragment) {
                PlanEntry entry = (PlanEntry) PlanPagerView.this.items.get(position);
                fragment = (GraphFragment) result;
                fragment.setData(entry.getActivity());
                fragment.setListener(new PlanItemView.PlanPaneListener() {
                    @Override
                    void onPlanPaneClick(PlanItemView item) {
                        // The menu acts on the selected entry, which need not be the tapped page;
                        // with no selection it does not open.
                        int selectedIndex = PlanPagerView.this.getSelectedIndex();
                        if (selectedIndex < 0) {
                            return;
                        }

                        PlanEntry entry = (PlanEntry) PlanPagerView.this.items.get(selectedIndex);
                        if (entry == null) {
                            return;
                        }
                        final Context context = PlanPagerView.this.liveContext();
                        if (context == null) {
                            return;
                        }

                        PopupMenuWrapper sheet = new PopupMenuWrapper(context, item.getVisibleLabel(), 80);
                        // Whether the current activity is in a plan decides the ids: 0 (Done) or 1
                        // (Not done) inside a plan, 2 outside one, then 3 for Edit and 4 for
                        // Cancel.
                        TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(RunModel.getCurrentActivity().getId());
                        if (location != null) {
                            if (entry.done) {
                                sheet.addItem(1, AppUtils.localize("NotDone"));
                            } else {
                                sheet.addItem(0, AppUtils.localize("Done"));
                            }
                        } else {
                            sheet.addItem(2, AppUtils.localize(entry.done ? "NotDone" : "Done"));
                        }
                        sheet.addItem(3, AppUtils.localize("Edit"));
                        sheet.addEntry(4, AppUtils.localize("Cancel"));
                        sheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                            @Override
                            void onItemSelected(PopupMenuWrapper actionSheet, int index) {
                                int selected;
                                PlanEntry selectedEntry;
                                // Cancel and any other id do nothing; the selection is read again
                                // here because it can change while the menu is open.
                                if ((index == 0 || index == 1 || index == 2 || index == 3) && (selected = PlanPagerView.this.getSelectedIndex()) >= 0 && (selectedEntry = (PlanEntry) PlanPagerView.this.items.get(selected)) != null) {
                                    UserActivity currentActivity = selectedEntry.getActivity();
                                    TrainingPlans.PlanActivityLocation currentLocation = TrainingPlans.findPlanActivity(currentActivity.getId());
                                    if (index == 0 || index == 1) {
                                        // Toggle the done state, and open the run info once marked done
                                        selectedEntry.done = !selectedEntry.done;
                                        // The entry flag and the stored activity are flipped
                                        // separately; the activity is then saved and the fragment
                                        // is enabled to match.
                                        currentActivity.setDone(!currentActivity.isDone());
                                        currentActivity.saveToDatabase();
                                        fragment.setEnabled(currentActivity.isDone());
                                        PlanPagerView.this.updateVisibility();
                                        if (currentActivity.isDone()) {
                                            RunInfoActivity.RunInfoIntent intentr = new RunInfoActivity.RunInfoIntent();
                                            intentr.setActivityId(currentActivity.getId());
                                            intentr.setModal(true);
                                            intentr.start(context);
                                        }
                                    } else {
                                        // Outside a plan this item only opens the run info screen
                                        // for the activity.
                                        if (index == 2) {
                                            RunInfoActivity.RunInfoIntent intentr = new RunInfoActivity.RunInfoIntent();
                                            intentr.setActivityId(currentActivity.getId());
                                            intentr.setModal(true);
                                            intentr.start(context);
                                            return;
                                        }
                                        // Edit opens the activity screen on the plan slot when the
                                        // activity is in a plan, or on the activity itself
                                        // otherwise.
                                        ActivityActivity.ActivityExtras intent = new ActivityActivity.ActivityExtras();
                                        if (currentLocation != null) {
                                            intent.setPlanId(currentLocation.getPlan().getPlanId());
                                            // selectedEntry.index is the position in the plan's full
                                            // activity list, which can differ from the page
                                            // position when slots were skipped.
                                            intent.setPlanActivityIndex(selectedEntry.index);
                                        } else {
                                            intent.setEditActivityId(currentActivity.getId());
                                        }
                                        intent.setModal(true);
                                        intent.start(context);
                                    }
                                }
                            }
                        });
                        sheet.show();
                    }

                    @Override
                    void onPlanPaneLongClick(PlanItemView item) {
                        super.onPlanPaneLongClick(item);
                    }
                });
            }
            return result;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem can be called many times for the same page; comparing with lastObject
            // makes selectPage run once per page change.
            if (object != this.lastObject) {
                this.lastObject = object;
                selectPage(container, position, object);
            }
        }

        private void selectPage(ViewGroup container, int position, Object object) {
            // Selection is skipped while refreshItems is notifying and whenever the run state is
            // not Ready, so swiping during a recording leaves the plan's current activity
            // unchanged.
            if (this.ignoreChanges || RunModel.getState() != RecordingState.Ready) {
                return;
            }
            UserActivity activity = PlanPagerView.this.getActivityAt(position);
            if (activity != null) {
                PlanPagerView.this.selectActivity(activity);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return new GraphFragment();
        }

        /**
         * Any setPrimaryItem that notifyDataSetChanged triggers is ignored by selectPage, and
         * clearing lastObject lets the next primary page count as new.
         */
        void refreshItems() {
            this.ignoreChanges = true;
            this.lastObject = null;
            notifyDataSetChanged();
            this.ignoreChanges = false;
        }
    }

    /**
     * One page: the activity id, its week and day cell in the indicator, and index, its position
     * in the plan's activity list. The -1 defaults remain in the single-entry case outside a plan.
     */
    private static final class PlanEntry {
        private TrainingPlans plan;
        private int activityId = 0;
        private int weekIndex = -1;
        private int dayIndex = -1;
        private int index = -1;
        private boolean done = false;
        private boolean selected = false;

        PlanEntry() {
        }

        UserActivity getActivity() {
            return UserActivity.getById(this.activityId);
        }
    }

    PlanPagerView(Context context) {
        super(context);
        this.contextRef = new WeakReference(context);
    }

    private void updateVisibility() {
        // With nothing to show both views are hidden; otherwise the pager moves to the selected
        // entry and the indicator redraws.
        if (this.items == null || this.items.isEmpty()) {
            this.pager.setVisibility(View.GONE);
            this.indicator.setVisibility(View.GONE);
            return;
        }
        this.pager.setVisibility(View.VISIBLE);
        this.pager.setCurrentItem(getSelectedIndex());
        this.indicator.setVisibility(View.VISIBLE);
        this.indicator.update();
    }

    private void refreshPager() {
        reloadItems();
        // Paging is allowed only while the run state is Ready.
        this.pager.setPagingEnabled(RunModel.getState() == RecordingState.Ready);
    }

    /**
     * Returns null once the context has been collected; callers stop early in that case.
     */
    private Context liveContext() {
        return this.contextRef != null ? (Context) this.contextRef.get() : null;
    }

    private int getSelectedIndex() {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((PlanEntry) this.items.get(i)).selected) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void refreshOnDismiss() {
        reloadItems();
    }

    /**
     * Always starts from a new list, then notifies the adapter and updates visibility, so every
     * refresh path ends with the pages and indicator matching items.
     */
    private void reloadItems() {
        TrainingPlans plan;
        this.items = new ArrayList();
        UserActivity activity = RunModel.getCurrentActivity();
        if (activity != null) {
            TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(activity.getId());
            if (location != null) {
                plan = location.getPlan();
                int currentIndex = plan.getCurrentIndex();
                boolean isPro = FeatureGate.checkTier(Feature.Plans);
                int pos = 0;
                int dayIndex = 0;
                Iterator iterator = plan.getActivities().iterator();
                // Plan activities are grouped into weeks of seven days
                while (iterator.hasNext()) {
                    UserActivity act = (UserActivity) iterator.next();
                    // Without the Plans tier only positions 0 to 6, the first week, are read.
                    if (!isPro && pos > 6) {
                        break;
                    }
                    // weekIndex comes from the plan position, but dayIndex counts only valid
                    // activities within the week. If position 2 has no valid activity, positions 0
                    // to 6 become days 0 to 5 of week 0, and position 7 starts week 1 at day 0.
                    int weekIndex = pos / 7;
                    if (pos % 7 == 0) {
                        dayIndex = 0;
                    }
                    if (act != null && UserActivity.isValidId(act.getId())) {
                        PlanEntry entry = new PlanEntry();
                        entry.plan = plan;
                        entry.activityId = act.getId();
                        entry.weekIndex = weekIndex;
                        int nextDayIndex = dayIndex + 1;
                        entry.dayIndex = dayIndex;
                        entry.index = pos;
                        entry.done = act.isDone();
                        // The entry at the plan's current index is selected; if that slot was
                        // skipped, no entry is selected.
                        entry.selected = pos == currentIndex;
                        this.items.add(entry);
                        dayIndex = nextDayIndex;
                    }
                    pos++;
                }
            } else {
                // An activity outside any plan gets one selected entry with the default week, day
                // and index.
                PlanEntry entry = new PlanEntry();
                entry.activityId = activity.getId();
                entry.selected = true;
                this.items.add(entry);
            }
        }
        if (this.adapter != null) {
            this.adapter.refreshItems();
        }
        updateVisibility();
    }

    private FragmentManager liveFragmentManager() {
        return this.managerRef != null ? (FragmentManager) this.managerRef.get() : null;
    }

    private UserActivity getActivityAt(int index) {
        if (this.items != null) {
            // Maps a page position to the plan activity through entry.index, since skipped slots
            // make the two differ. Returns null when the current activity is not in a plan.
            TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(RunModel.getCurrentActivity().getId());
            if (location != null) {
                TrainingPlans plan = location.getPlan();
                PlanEntry selected = (PlanEntry) this.items.get(index);
                return plan.getActivities().get(selected.index);
            }
        }
        return null;
    }

    private void selectActivity(UserActivity activity) {
        TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(activity.getId());
        if (location != null) {
            TrainingPlans plan = location.getPlan();
            if (this.items != null) {
                for (int idx = 0; idx < this.items.size(); idx++) {
                    PlanEntry entry = (PlanEntry) this.items.get(idx);
                    // Only the entry with this activity id is selected, and its plan index becomes
                    // the plan's current index before the plan is saved.
                    if (entry.activityId == activity.getId()) {
                        entry.selected = true;
                        plan.setCurrentIndex(entry.index);
                    } else {
                        entry.selected = false;
                    }
                }
            }
            plan.save();
            activity.markSelected();
            updateVisibility();
        }
    }

    void setFragmentManager(FragmentManager fragmentManager) {
        this.managerRef = new WeakReference(fragmentManager);
    }

    @Override
    public void startContinuous() {
        this.mode = RecordingMode.Continuous;
        if (this.pendingUpdate) {
            refreshPager();
            this.refreshed = true;
        }
    }

    @Override
    public void startOnce() {
        this.mode = RecordingMode.Once;
        if (this.pendingUpdate) {
            refreshPager();
            this.refreshed = true;
        }
    }

    @Override
    public void startOnlyOnce() {
        this.mode = RecordingMode.OnlyOnce;
        // startOnlyOnce refreshes at most once per indicator ready, while the other two start
        // calls refresh on every call once pendingUpdate is set.
        if (this.pendingUpdate && !this.refreshed) {
            refreshPager();
            this.refreshed = true;
        }
    }

    @Override
    public void stopUpdates() {
        // Only records the mode so that onReady can replay it; nothing is refreshed.
        this.mode = RecordingMode.Stop;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context ctx = liveContext();
        // Without a live context and fragment manager nothing is built on this attach.
        if (ctx == null) {
            return;
        }
        FragmentManager sfm = liveFragmentManager();
        if (sfm == null) {
            return;
        }
        this.pager = new SwipeablePager(ctx);
        this.pager.setId(pagerId);
        this.adapter = new PlanPagerAdapter(sfm);
        this.pager.setAdapter(this.adapter);
        FrameLayout.LayoutParams pagLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(this.pager, pagLp);
        // Refreshes stay deferred until the indicator's onReady sets this flag.
        this.pendingUpdate = false;
        this.indicator = new PageIndicator(ctx);
        this.indicator.setListener(new PageIndicator.PageIndicatorListener() {
            @Override
            boolean isItemSelected(PageIndicator indicator, int col, int row) {
                // Indicator columns are weeks and rows are days; the first entry that matches a
                // cell supplies its state.
                if (PlanPagerView.this.items != null) {
                    for (PlanEntry item : (ArrayList<PlanEntry>) PlanPagerView.this.items) {
                        if (item.weekIndex == col && item.dayIndex == row) {
                            return item.selected;
                        }
                    }
                }
                return false;
            }

            @Override
            boolean isItemDone(PageIndicator indicator, int col, int row) {
                if (PlanPagerView.this.items != null) {
                    for (PlanEntry item : (ArrayList<PlanEntry>) PlanPagerView.this.items) {
                        if (item.weekIndex == col && item.dayIndex == row) {
                            return item.done;
                        }
                    }
                }
                return false;
            }

            @Override
            int getColumnCount(PageIndicator indicator) {
                int total = 0;
                if (PlanPagerView.this.items == null) {
                    return 0;
                }
                // The last entry has the highest week, so the column count is its weekIndex plus
                // one; a single entry outside a plan has week -1 and gives 0 columns.
                PlanEntry lastEntry = (PlanEntry) PlanPagerView.this.items.get(PlanPagerView.this.items.size() - 1);
                if (lastEntry != null) {
                    total = lastEntry.weekIndex + 1;
                }
                return total;
            }

            @Override
            int getRowCount(PageIndicator indicator, int col) {
                if (PlanPagerView.this.items != null) {
                    // Scanning from the end finds the last day in the week; for example, week 1
                    // whose last entry is day 4 reports 5 rows.
                    for (int i = PlanPagerView.this.items.size() - 1; i >= 0; i--) {
                        PlanEntry entry = (PlanEntry) PlanPagerView.this.items.get(i);
                        if (entry.weekIndex == col) {
                            return entry.dayIndex + 1;
                        }
                    }
                }
                return 0;
            }

            @Override
            void onReady(PageIndicator indicator) {
                // Clearing refreshed lets even startOnlyOnce refresh once for this ready event.
                PlanPagerView.this.pendingUpdate = true;
                PlanPagerView.this.refreshed = false;
                // Replay the last requested mode now that the indicator is ready
                if (PlanPagerView.this.mode == RecordingMode.Once) {
                    PlanPagerView.this.startOnce();
                } else if (PlanPagerView.this.mode == RecordingMode.OnlyOnce) {
                    PlanPagerView.this.startOnlyOnce();
                } else if (PlanPagerView.this.mode == RecordingMode.Continuous) {
                    PlanPagerView.this.startContinuous();
                } else if (PlanPagerView.this.mode == RecordingMode.Stop) {
                    PlanPagerView.this.stopUpdates();
                }
            }

            @Override
            void onItemTapped(PageIndicator indicator, int col, int row) {
                // Taps change the selection only in the Ready state, the same rule that page
                // swipes follow.
                if (PlanPagerView.this.items != null && RunModel.getState() == RecordingState.Ready) {
                    for (PlanEntry item : (ArrayList<PlanEntry>) PlanPagerView.this.items) {
                        if (item.weekIndex == col && item.dayIndex == row) {
                            PlanPagerView.this.selectActivity(item.getActivity());
                            return;
                        }
                    }
                }
            }
        });
        int indicatorWidth = AppUtils.dpToPx(50.0F);
        int pad = AppUtils.dpToPx(15.0F);
        int padVertical = AppUtils.dpToPx(15.0F);
        this.indicator.setPadding(pad, padVertical, pad, padVertical);
        FrameLayout.LayoutParams indLp = new FrameLayout.LayoutParams(indicatorWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 50dp indicator sits on the trailing edge at full height.
        indLp.gravity = Gravity.END;
        addView(this.indicator, indLp);
        this.refreshed = false;
        this.notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String key, Object userInfo) {
                switch (key) {
                    case "DismissPopoverNotification":
                        PlanPagerView.this.refreshOnDismiss();
                        break;
                    case "ActivitySetSelectedActivityNotification":
                        PlanPagerView.this.refreshOnSelection();
                        break;
                    case "RunStateChangedNotification":
                        PlanPagerView.this.refreshOnRunState();
                        break;
                    default:
                        break;
                }
            }
        };
        EventHub.subscribe("ActivitySetSelectedActivityNotification", this.notificationListener);
        EventHub.subscribe("RunStateChangedNotification", this.notificationListener);
        EventHub.subscribe("DismissPopoverNotification", this.notificationListener);
        // A refresh is also posted with a delay of 2.0, apart from the indicator; detaching
        // cancels it.
        this.autoRefresh = new DelayedTaskQueue();
        this.autoRefresh.postAfter(2.0d, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object result) {
                PlanPagerView.this.refreshPager();
            }
        });
    }

    private void refreshOnSelection() {
        reloadItems();
    }

    private void refreshOnRunState() {
        reloadItems();
        // A run state change also rechecks whether paging is allowed.
        this.pager.setPagingEnabled(RunModel.getState() == RecordingState.Ready);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown reverses attach: the pending refresh is cancelled, views and adapter are
        // dropped, items are cleared and subscriptions are removed, so the next attach builds
        // everything again.
        if (this.autoRefresh != null) {
            this.autoRefresh.cancelAll();
            this.autoRefresh = null;
        }
        if (this.pager != null) {
            this.pager.removeAllViews();
            this.pager = null;
        }
        removeAllViews();
        if (this.adapter != null) {
            this.adapter.lastObject = null;
            this.adapter = null;
        }
        this.indicator = null;
        this.items = null;
        // Clearing mode means a later onReady replays nothing until a mode is set again; mode
        // requests wait again for the next attach's indicator.
        this.mode = null;
        this.pendingUpdate = false;
        if (this.notificationListener != null) {
            EventHub.unsubscribeAll(this.notificationListener);
            this.notificationListener = null;
        }
        super.onDetachedFromWindow();
    }
}
