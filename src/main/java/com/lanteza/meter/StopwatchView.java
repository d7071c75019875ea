/*
 * Hosts a horizontal pager of stopwatch pages taken from the shared StopwatchPageList, building
 * the pager and its fragment adapter on attach and tearing them down on detach. The selected
 * position is kept in a static index that is written to the meter table, read back by
 * initStatics(), and restored on attach and on the first onWillAppear(). App notifications about
 * settings, page-list changes, activity selection and run state go to handlers that reset pages,
 * reload the adapter, or move to a Workout or Progress page. Pages get start, stop or initialize
 * calls from the model handlers only while the adapter reports their position as loaded.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class StopwatchView extends ContentLayout {


    /**
     * Set true in startUpdate() and cleared in finishUpdate() after the superclass call, even when that call throws.
     */
    static boolean updating = false;

    /**
     * Set by initStatics() and the four appear and disappear callbacks to the last lifecycle step
     * reached.
     */
    private static PageLifecycleState lifecycleState;
    /**
     * Shared by every instance and written only by initStatics() and saveStopwatchPageIndex(). A
     * negative value means there is no page to restore.
     */
    private static int stopwatchPageIndex;
    /**
     * Last size passed to onSizeChanged() by any instance, readable through the static getters.
     */
    private static int viewWidth;
    private static int viewHeight;

    /**
     * One id for the whole class. FragmentPagerAdapter builds its fragment tags from the container
     * id, so pagers created on later attaches use the same tags.
     */
    private static final int pagerId = AppUtils.generateId();

    /**
     * Stays false through the first activity-selected notification, which only sets it.
     */
    private boolean started;
    private int pageCount;
    /**
     * Position last selected through setPrimaryItem(). reload() sets it to -1 so that no previous
     * page is refreshed on the next selection.
     */
    private int currentPage;
    private ViewPager pager;
    private StopwatchPagerAdapter adapter;
    /**
     * Kept per instance, so the stored page is restored once for each view.
     */
    private boolean initialPageSet;

    /**
     * Weak references keep this view from holding the listener, context or fragment manager alive,
     * so each get() may return null.
     */
    private WeakReference listenerRef;
    private WeakReference contextRef;
    private WeakReference fragmentManagerRef;

    private NotificationListener notificationListener;


    /**
     * True only while the adapter exists and the position has been instantiated but not yet
     * destroyed.
     */
    private boolean isPageVisible(Integer index) {


        return adapter != null && adapter.isLoaded(index);

    }


    private void storeContext(Context context) {


        contextRef = new WeakReference<>(context);

    }


    /**
     * Both map changes reset every page and then reload the adapter.
     */
    private void refreshMapOffset() {


        notifyPagesRefresh();
        updatePageCount();

    }

    private void refreshMapVendor() {


        notifyPagesRefresh();
        updatePageCount();

    }


    /**
     * The index advances with the iterator in the loop header, so it matches each page's list
     * position.
     */
    private void onModelReset() {


        int index = 0;

        for (Iterator iterator = StopwatchPageList.getInstance().getPages().iterator(); iterator.hasNext(); index++) {

            final StopwatchPage page = (StopwatchPage) iterator.next();

            if (isPageVisible(Integer.valueOf(index))) {

                // On reset only the stored page keeps running, and every other loaded page is
                // stopped.
                if (index == stopwatchPageIndex) {

                    page.start();

                } else {

                    page.stop();
                }
            }
        }

    }


    private void onModelUpdate() {


        int index = 0;

        for (Iterator iterator = StopwatchPageList.getInstance().getPages().iterator(); iterator.hasNext(); index++) {

            final StopwatchPage page = (StopwatchPage) iterator.next();

            if (isPageVisible(Integer.valueOf(index))) {

                // On update the stored page is started, and the other loaded pages are initialized
                // again rather than stopped.
                if (index == stopwatchPageIndex) {

                    page.start();

                } else {

                    page.initialize();
                }
            }
        }

    }

    /**
     * Returns -1 for any layout other than Workout or Progress; callers treat a negative result as
     * no such page.
     */
    private int getPageIndex(RunLayout runLayout) {


        int pageIndex = -1;

        final StopwatchPageList pageList = StopwatchPageList.getInstance();

        if (runLayout == RunLayout.Workout) {

            pageIndex = pageList.findActiveIndex();

        } else if (runLayout == RunLayout.Progress) {

            pageIndex = pageList.indexOfFlaggedPage();
        }


        return pageIndex;

    }


    private void updatePageCount() {


        // Read before the listener call so the listener gets the new size. reload() below reports
        // the count a second time.
        pageCount = StopwatchPageList.getInstance().getPages().size();

        if (listenerRef != null) {

            PageListener listener = (PageListener) listenerRef.get();

            if (listener != null) {

                listener.onPageCountChanged(pageCount);
            }
        }

        // Needs a non-null adapter, which exists only after the view is attached with a fragment
        // manager set.
        adapter.reload();

    }


    private void onRunStateChanged() {


        RecordingState runState = RunModel.getState();

        if (runState == RecordingState.Running) {

            // A run that starts while the activity is active moves from the Workout page to
            // Progress, creating the Progress page first if it is missing.
            if (UserActivity.getSelected().isActive()) {

                // Switch to the Progress page if the Workout page is current

                ensurePageStarted(RunLayout.Progress);

                // Looked up after ensurePageStarted(), since adding a page can shift indexes.
                int workoutPageIndex = getPageIndex(RunLayout.Workout);

                if (currentPage == workoutPageIndex) {

                    selectPageKind(RunLayout.Progress);
                }

            }

        } else if (runState == RecordingState.Ready) {

            // When the run is ready, the pager goes to the active page, or to position 0 when
            // there is none or the activity is not active.
            int activeIndex = 0;

            if (UserActivity.getSelected().isActive()) {


                int index = StopwatchPageList.getInstance().findActiveIndex();

                if (index >= 0) {

                   activeIndex = index;

                }
            }

            setCurrentPage(activeIndex, false);
        }

    }


    private void selectPageKind(RunLayout runLayout) {


        int index = getPageIndex(runLayout);

        if (index >= 0) {

            setCurrentPage(index, false);
        }

    }


    private void onActivitySelected() {

        final UserActivity selected = UserActivity.getSelected();

        // Example: the first selection notification after construction only sets started. A later
        // one with an active activity adds the Workout page if needed and selects it, and one with
        // a done activity does the same for Progress.
        if (started) {


            if (selected.isActive()) {

                ensurePageStarted(RunLayout.Workout);

                selectPageKind(RunLayout.Workout);

            } else if (selected.isDone()) {

                ensurePageStarted(RunLayout.Progress);

                selectPageKind(RunLayout.Progress);
            }

        } else {

            // The first notification only marks the view as started
            started = true;

        }

    }


    private static void saveStopwatchPageIndex(int pageIndex) {


        // The in-memory copy changes before the row with key 1 is written; initStatics() reads the
        // same column back.
        stopwatchPageIndex = pageIndex;

        SQLStatement stmt = new SQLStatement("UPDATE meter SET stopwatchPageIndex=? WHERE key=1");

        stmt.bindInt(stopwatchPageIndex);
        stmt.stepWithRetry(false);
        stmt.deactivate();

    }


    private void refreshBackground() {


        applyBackground();
        notifyPagesRefresh();
        updatePageCount();

    }


    private void refreshPageList() {


        updatePageCount();

    }


    private void onPageListWillChange() {


        notifyPagesRefresh();

    }


    /**
     * Unlike a background change, a text-style change does not reset the pages first.
     */
    private void refreshStatsTextStyle() {


        applyBackground();
        updatePageCount();

    }


    static int getViewHeight() {

        return viewHeight;
    }


    static int getViewWidth() {

        return viewWidth;
    }


    private void applyBackground() {


         if (StopwatchSettings.isBlackBackground()) {

            this.setBackgroundColor(ThemeColors.blackBackground);

        } else {

            this.setBackgroundColor(ThemeColors.whiteBackground);
        }

    }


    /**
     * A missing page for the layout is added, with will-change and did-change notifications posted
     * around the edit. This view's own listener then resets all pages and reloads the adapter.
     */
    private void ensurePageStarted(RunLayout runLayout) {


        int index = getPageIndex(runLayout);

        if (index < 0) {

            StopwatchPageList pageList = StopwatchPageList.getInstance();

            StopwatchPageList.postWillChangeNotification();

            pageList.addPageOfType(runLayout);

            StopwatchPageList.setInstance(pageList, true);

            StopwatchPageList.postDidChangeNotification();
        }

    }


    /**
     * Must run before any view uses stopwatchPageIndex, since it loads that value and sets the
     * lifecycle state to disappeared. An empty page-list setting gets the default pages.
     */
    static void initStatics() {


        ApplicationLog.logDebug("StopwatchView init");

        lifecycleState = PageLifecycleState.ViewDidDisappear;

        SQLStatement stmt = new SQLStatement("SELECT stopwatchPageIndex FROM meter WHERE key=1");

        stmt.step();

        stopwatchPageIndex = stmt.columnInt();

        stmt.close();

        if (StopwatchPageList.isSettingsEmpty()) {

            StopwatchPageList.reset(true);
        }

    }


     static void doNothing() {

    }


     private Context getStoredContext() {


         return contextRef != null ? (Context) contextRef.get() : null;

     }

    private void notifyPagesRefresh() {


        // In support mode no page is reset, matching onAttachedToWindow(), which builds no pager
        // in that mode.
        if (!MeterApplication.supportMode) {

            for (Iterator iterator = StopwatchPageList.getInstance().getPages().iterator(); iterator.hasNext(); ) {

                final StopwatchPage page = (StopwatchPage)iterator.next();

                notifyPage(page);
            }
        }

    }


    private void notifyPage(StopwatchPage page) {


        page.reset();

    }


    private FragmentManager getFragmentManager() {


        return fragmentManagerRef != null ? (FragmentManager) fragmentManagerRef.get() : null;

    }


    StopwatchView(Context context) {


        super(context);

        // Kept weakly, because onAttachedToWindow() needs it to build the pager.
        storeContext(context);

        // The pager and its adapter are created when attached to the window

    }


    /**
     * Scrolls with animation. Before attach or after detach the pager is null and nothing happens.
     */
    void setCurrentPage(int pageIndex, boolean refreshNeeded) {


        if (pager != null) {

            pager.setCurrentItem(pageIndex, true);
        }

    }


    void setListener(PageListener pageListener) {


        listenerRef = new WeakReference<>(pageListener);

    }


    void setFragmentManager(FragmentManager fragmentManager) {


        fragmentManagerRef = new WeakReference<>(fragmentManager);

    }


    void onPageAppear() {

        if (stopwatchPageIndex >= 0) {

            // A page whose position is not loaded is left alone.
            if (isPageVisible(Integer.valueOf(stopwatchPageIndex))) {

                StopwatchPageList pages = StopwatchPageList.getInstance();

                pages.getPages().get(stopwatchPageIndex).start();
            }
        }

        lifecycleState = PageLifecycleState.ViewDidAppear;

    }


    void onPageDisappear() {

        final StopwatchPageList pages = StopwatchPageList.getInstance();

        // Every page is refreshed, loaded or not.
        for (final StopwatchPage page: pages.getPages()) {

            page.refresh();
        }

        lifecycleState = PageLifecycleState.ViewDidDisappear;

    }

    void onWillAppear() {

        int pageIndex = 0;

        for (final StopwatchPage page: StopwatchPageList.getInstance().getPages()) {


            if (isPageVisible(Integer.valueOf(pageIndex))) {

                page.initialize();
            }

            pageIndex++;
        }

        lifecycleState = PageLifecycleState.ViewWillAppear;

        // Only the first onWillAppear() for this view restores the stored page; later calls leave
        // the current page as it is.
        if (!initialPageSet) {

            // Restore the stored page only once

            if (stopwatchPageIndex >= 0) {

                setCurrentPage(stopwatchPageIndex, true);
            }

            initialPageSet = true;
        }

    }

    void onWillDisappear() {


        // Checked against the current list, since pages may have been removed after the index was
        // saved.
        if (stopwatchPageIndex >= 0 && stopwatchPageIndex < StopwatchPageList.getInstance().getPages().size()) {

            final StopwatchPageList pages = StopwatchPageList.getInstance();

            pages.getPages().get(stopwatchPageIndex).refresh();
        }

        lifecycleState = PageLifecycleState.ViewWillDisappear;

    }


    @Override
    protected void onAttachedToWindow() {


        super.onAttachedToWindow();

        // In support mode nothing is built or subscribed.
        if (MeterApplication.supportMode) {

            return;
        }

    	final Context context = getStoredContext();

    	if (context != null) {

            pager = new ScrollInterceptView(context);

            pager.setId(pagerId);

            final FragmentManager fragmentManager = getFragmentManager();

            // The adapter needs a fragment manager, so setFragmentManager() must be called before
            // attach. Otherwise the pager has no adapter and isPageVisible() stays false.
            if (fragmentManager != null) {

                adapter = new StopwatchPagerAdapter(fragmentManager);

                pager.setAdapter(adapter);
            }

            final StopwatchPageList pages = StopwatchPageList.getInstance();

            // Restores the saved page without animation when it still lies within the list.
            if (stopwatchPageIndex >= 0 && stopwatchPageIndex < pages.getPages().size()) {

                pager.setCurrentItem(stopwatchPageIndex);
            }
        }

        final FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(pager, pagerParams);


        // In dark mode this takes the theme background; otherwise the black-background setting
        // picks black or white.
        if (AppUtils.isDarkMode()) {

            setBackgroundColor(ThemeColors.backgroundColor);

        } else if (StopwatchSettings.isBlackBackground()) {

            setBackgroundColor(ThemeColors.blackBackground);

        } else {

            setBackgroundColor(ThemeColors.whiteBackground);

        }

        applyBackground();

        // Subscribe to notifications


        notificationListener = new NotificationListener() {


            // One listener object handles all ten subscribed names and is kept in a field so
            // onDetachedFromWindow() can unsubscribe it.
            @Override
            public void onNotification(String notification, Object sender) {


                switch (notification) {


                    case "StopwatchPageListWillChangeNotification":

                        onPageListWillChange();

                        break;


                    case "MapVendorChangedNotification":

                        refreshMapVendor();

                        break;


                    case "MapChinaGPSOffsetChangedNotification":

                        refreshMapOffset();
                        break;


                    case "StopwatchSettingsStopwatchBackgroundChangedNotification":


                        refreshBackground();

                        break;


                    case "StopwatchSettingsStopwatchStatsTextStyleChangedNotification":

                        refreshStatsTextStyle();

                        break;


                    case "StopwatchPageListDidChangeNotification":

                        refreshPageList();

                        break;


                    case "ActivitySetSelectedActivityNotification":

                        onActivitySelected();

                        break;

                    case "RunStateChangedNotification":

                        onRunStateChanged();

                        break;


                    case "ModelUpdateNotification":

                        onModelUpdate();

                        break;


                    case "ModelResetNotification":

                        onModelReset();

                        break;

                }


            }


        };


        // Each name subscribed here has a matching case in the switch above; a new subscription
        // needs its own case to have any effect.
        NotificationCenter.subscribe("StopwatchPageListWillChangeNotification", notificationListener);

        NotificationCenter.subscribe("StopwatchPageListDidChangeNotification", notificationListener);


        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", notificationListener);

        NotificationCenter.subscribe("RunStateChangedNotification", notificationListener);

        NotificationCenter.subscribe("ModelUpdateNotification", notificationListener);

        NotificationCenter.subscribe("ModelResetNotification", notificationListener);


        NotificationCenter.subscribe("MapVendorChangedNotification", notificationListener);

        NotificationCenter.subscribe("MapChinaGPSOffsetChangedNotification", notificationListener);


        NotificationCenter.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", notificationListener);

        NotificationCenter.subscribe("StopwatchSettingsStopwatchStatsTextStyleChangedNotification", notificationListener);

    }

    @Override
    protected void onDetachedFromWindow() {


        // Unsubscribing first keeps handlers from reaching the adapter after it is dropped below.
        if (notificationListener != null) {

            NotificationCenter.unsubscribeAll(notificationListener);

            notificationListener = null;
        }

        if (pager != null) {

            pager.removeAllViews();

            pager = null;
        }

        if (adapter != null) {

            // Drops the adapter's reference to the last selected fragment.
            adapter.currentFragment = null;

            adapter = null;
        }

        super.onDetachedFromWindow();

    }


    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {


        // Stored before the superclass call, so getViewWidth() and getViewHeight() report the
        // newest size.
        viewWidth = width;

        viewHeight = height;

        super.onSizeChanged(width, height, oldWidth, oldHeight);

    }


    /**
     * Resets every page and drops the context and fragment-manager references, so a later attach
     * has no context to build a pager from.
     */
    void release() {


        notifyPagesRefresh();

        contextRef = null;

        fragmentManagerRef = null;

    }


    /**
     * Creates one PageFragment per entry of StopwatchPageList. loadedPages holds the positions
     * between instantiateItem() and destroyItem().
     */
    private final class StopwatchPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        // Positions whose items are currently instantiated by the pager
    	private final Set loadedPages = new HashSet();
        /**
         * The object last passed to setPrimaryItem(). It is compared by identity, so
         * onPageSelected() runs once per change rather than on every call.
         */
        private Object currentFragment;

        StopwatchPagerAdapter(FragmentManager manager) {

            super(manager);

            // reload() here clears state and sets the outer currentPage to -1 before the pager
            // first asks for items.
            reload();

        }

        private void onPageSelected(ViewGroup container, int position, Object object) {


            final StopwatchPageList pages = StopwatchPageList.getInstance();

            // The previous page is refreshed before currentPage is overwritten; a -1 left by
            // reload() skips this step.
            if (currentPage >= 0 && currentPage < pages.getPages().size()) {

                pages.getPages().get(currentPage).refresh();
            }

            pages.getPages().get(position).start();

            // Written to storage before the listener hears of the change.
            saveStopwatchPageIndex(position);
            currentPage = position;

            if (listenerRef != null) {

                PageListener listener = (PageListener) listenerRef.get();

                if (listener != null) {

                    listener.onPageSelected(position);
                }
            }

        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {


            try {

                // Errors from removing the fragment are logged, so the page refresh and the
                // loaded-set update below still run.
                super.destroyItem(container, position, object);

            } catch (IllegalStateException | IllegalArgumentException exn) {

                ApplicationLog.logFormatted("StopwatchView destroyItem", "exception, %s", exn.toString());
            }

            if (object instanceof PageFragment) {

                StopwatchPage stopwatchPage = ((PageFragment) object).getPage();

                if (stopwatchPage != null) {

                    stopwatchPage.refresh();
                }
            }

            // Removed even when the superclass call threw, so isPageVisible() reports the position
            // as gone.
            loadedPages.remove(position);

        }


        @Override
        public void finishUpdate(ViewGroup container) {


            try {

                super.finishUpdate(container);

            } catch (RuntimeException exn) {

                ApplicationLog.logFormatted("StopwatchView finishUpdate", "exception, %s", exn.toString());
            }

            updating = false;

        }


        @Override
        public int getCount() {


            // Read live from the page list, so list changes reach the pager only through
            // notifyDataSetChanged() in reload().
            return StopwatchPageList.getInstance().getPages().size();

        }


        @Override
        public int getItemPosition(Object object) {


            // -2 is PagerAdapter.POSITION_NONE, so on notifyDataSetChanged() every existing item
            // is treated as gone and is instantiated again.
            return -2;

        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {


            final Object result = super.instantiateItem(container, position);

            // The page is initialized after its fragment exists and before its position counts as
            // loaded.
            StopwatchPageList.getInstance().getPages().get(position).initialize();

            loadedPages.add(position);

            return result;

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {


            super.setPrimaryItem(container, position, object);

            // ViewPager calls this on every layout pass; only a new object triggers selection.
            if (object != currentFragment) {

                currentFragment = object;
                onPageSelected(container, position, object);
            }

        }

        @Override
        public void startUpdate(ViewGroup container) {


            super.startUpdate(container);

            updating = true;

        }

        @Override
        public Fragment getItem(int position) {


            final PageFragment.PageBundle bundle = new PageFragment.PageBundle();

            // The fragment is given only the position, through its arguments bundle.
            bundle.setStopwatchPageIndex(position);

            final Fragment pageFragment = new PageFragment();

            pageFragment.setArguments(bundle.getArguments());

            return pageFragment;

        }


        boolean isLoaded(int position) {


            return loadedPages.contains(position);

        }


        /**
         * Clears selection and loaded state, refreshes every page and reports the count.
         * currentPage becomes -1, so the next selection refreshes no previous page. An
         * IllegalArgumentException from notifyDataSetChanged() is logged, not rethrown.
         */
        void reload() {


            currentFragment = null;

            loadedPages.clear();

            final StopwatchPageList pages = StopwatchPageList.getInstance();

            for (final StopwatchPage page : pages.getPages()) {

                page.refresh();
            }


            if (listenerRef != null) {

                PageListener listener = (PageListener) listenerRef.get();

                if (listener != null) {

                    listener.onPageCountChanged(pages.getPages().size());
                }
            }

            currentPage = -1;

            try {

                notifyDataSetChanged();

            } catch (IllegalArgumentException exn) {

                ApplicationLog.logFormatted("StopwatchView reload", "exception, %s", exn.toString());

            }


        }

    }


    /**
     * Held weakly by the view and told the selected position and each page count it reports.
     */
    abstract static class PageListener {

        abstract void onPageSelected(int i);

        abstract void onPageCountChanged(int i);

    }

}
