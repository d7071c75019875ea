/*
 * Builds its view in code: a vertical layout around a frame container that shows one
 * StatsListAdapter at a time, swapped in by showPresenter. The fragment's resume, pause,
 * created-state and view-destroy hooks are passed on to the current adapter, so its onStart,
 * onStop, onEnter, onExit and release follow the fragment.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

/**
 * The Summary tab. Under the bikes tab it lists each bike's totals and averages
 * (CalendarSummaryAdapter); under the history tab it lists them per week, month, year or for all
 * time (CalendarPeriodAdapter), with a tab strip to pick the period.
 */
public final class SummaryFragment extends LifecycleFragment {

    /**
     * periods and periodTitles are parallel arrays indexed by tab position, so they must keep the
     * same length and order.
     */
    private static final StatsPeriod[] periods = {StatsPeriod.Weeks, StatsPeriod.Months, StatsPeriod.Years, StatsPeriod.All};
    private static final String[] periodTitles = {"Weeks", "Months", "Years", "All"};

    private StatsListAdapter presenter;
    private FrameLayout container;

    /**
     * Exits and releases the previous adapter before the new one's view replaces it, so only one
     * adapter is live. The new adapter is entered only after its view is in the container.
     */
    private void showPresenter(StatsListAdapter adapter) {
        if (presenter != null) {
            presenter.onExit();
            presenter.release();
        }
        presenter = adapter;
        container.removeAllViews();
        container.addView(presenter.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        presenter.onEnter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(requireContext());
        // Under BikesTabActivity there is no period strip, and the container fills the whole
        // layout.
        if (requireActivity() instanceof BikesTabActivity) {
            layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showPresenter(new CalendarSummaryAdapter(requireContext()));
            return layout;
        }
        TabLayout periodTabs = new TabLayout(requireContext());
        for (String title : periodTitles) {
            periodTabs.addTab(periodTabs.newTab().setText(AppUtils.localize(title)));
        }
        periodTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        periodTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Builds a fresh adapter on each selection. For example, position 2 gives
                // StatsPeriod.Years.
                showPresenter(new CalendarPeriodAdapter(requireContext(), periods[tab.getPosition()]));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        layout.addView(periodTabs);
        // A height of zero with weight 1 lets the container take the space left below the tab
        // strip.
        layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // The listener was added after the tabs, so the first period's list is shown here
        // directly.
        showPresenter(new CalendarPeriodAdapter(requireContext(), periods[0]));
        return layout;
    }

    @Override
    void markResumed() {
        super.markResumed();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    void markPaused() {
        super.markPaused();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        if (presenter != null) {
            presenter.onEnter();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onExit();
            presenter.release();
            // Cleared so the lifecycle hooks skip a released adapter until a new view is created.
            presenter = null;
        }
        super.onDestroyView();
    }
}
