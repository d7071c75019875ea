/*
 * Shows one stopwatch page as a vertical stack of its panes. onCreate picks the page from the page
 * index in the fragment arguments, falling back to a blank page. onCreateView builds a
 * LinearLayout holding, for each visible pane, a divider, an optional title bar and the pane's
 * view, with heights split by each pane's share of the page's item count. onDestroy resets the
 * page and empties the layout.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class PageFragment extends LifecycleFragment {
    /**
     * Shared title font for all pane title bars.
     */
    private static final FontStyle titleStyle = new FontStyle(FontVariant.App, 17.0);
    /**
     * Height in pixels of both the divider between panes and the line under a title, taken from 1
     * dp.
     */
    private static final int dividerHeight = AppUtils.dpToPx(1.0f);
    private LinearLayout contentLayout;
    private StopwatchPage page;

    StopwatchPage getPage() {
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PageBundle returns -1 when no index was stored.
        int pageIndex = new PageBundle(getArguments()).getStopwatchPageIndex();
        ArrayList pages = StopwatchPageList.getInstance().getPages();
        // An out-of-range index, including the -1 default, yields a blank page instead of an
        // exception.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            page = StopwatchPageList.createPage(RunLayout.Blank);
        } else {
            page = (StopwatchPage) pages.get(pageIndex);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean darkMode = StopwatchSettings.isBlackBackground();
        // Detaches views from any earlier layout before a new one is built; Android throws if
        // addView gets a child that still has a parent, so this matters when getOrCreateView hands
        // back a view the old layout held.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        ArrayList panes = page.getPanes();
        int paneCount = panes.size();
        int itemCount = page.getItemCount();
        boolean firstPane = true;
        for (SettingsPane pane : (ArrayList<SettingsPane>) panes) {
            // Music panes are dropped while the music player feature is hidden, and they also get
            // no divider.
            if (pane instanceof MusicPane && !FeatureFlags.isVisible(Feature.MusicPlayer)) {
                continue;
            }
            // A divider goes only between shown panes, never above the first.
            if (!firstPane) {
                View divider = new View(getContext());
                divider.setBackgroundColor(darkMode ? ThemeColors.paneDividerDark : ThemeColors.paneDividerLight);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dividerHeight
                );
                contentLayout.addView(divider, dividerParams);
            }
            firstPane = false;

            // The override color replaces the title bar's background and the pane view's
            // background.
            Integer overrideColor = pane.getOverrideColor();
            String title = pane.getSubtitle();
            if (title != null) {
                ThemedTextView titleView = new ThemedTextView(getContext());
                titleView.setStyle(titleStyle);
                titleView.setBackgroundColor(ThemeColors.paneTitleBackground);
                titleView.setTextColor(darkMode ? ThemeColors.paneTitleTextDark : ThemeColors.paneTitleTextLight);
                titleView.setGravity(Gravity.CENTER);
                titleView.setText(title);
                if (overrideColor != null) {
                    titleView.setBackgroundColor(overrideColor);
                }
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                contentLayout.addView(titleView, titleParams);
                View titleDivider = new View(getContext());
                titleDivider.setBackgroundColor(darkMode ? ThemeColors.paneTitleDividerDark : ThemeColors.paneTitleDividerLight);
                LinearLayout.LayoutParams titleDividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dividerHeight
                );
                contentLayout.addView(titleDivider, titleDividerParams);
            }

            // A null view is replaced by a placeholder showing the pane's name in 24-point bold,
            // and the override color is not applied to it.
            View paneView = pane.getOrCreateView(getContext(), this, getFragmentManager());
            if (paneView == null) {
                ThemedTextView placeholder = new ThemedTextView(getContext());
                placeholder.setText(pane.getName());
                placeholder.setStyle(AppUtils.createFont(24.0f, true));
                placeholder.setGravity(Gravity.CENTER);
                paneView = placeholder;
            } else if (overrideColor != null) {
                paneView.setBackgroundColor(overrideColor);
            }

            // paneCount counts every pane, hidden music panes included. For two panes of sizes 2
            // and 1 with an item count of 3, the weights are about 0.67 and 0.33.
            float weight = paneCount == 1 ? 1.0f : (float) pane.getPaneSize() / itemCount;
            // Height 0 with a weight lets the LinearLayout share the vertical space by weight
            // alone.
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    weight
            );
            AppUtils.prepareView(paneView);
            contentLayout.addView(paneView, paneParams);
        }
        return contentLayout;
    }

    @Override
    public void onDestroy() {
        // The page is reset and released, and the layout is emptied.
        if (page != null) {
            page.reset();
            page = null;
        }
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Reads and writes the page index in the fragment's arguments under a key built by key().
     */
    static final class PageBundle extends LifecycleFragment.ModalArguments {
        PageBundle() {
        }

        PageBundle(Bundle args) {
            super(args);
        }

        int getStopwatchPageIndex() {
            return args.getInt(key("stopwatchPageIndex"), -1);
        }

        void setStopwatchPageIndex(int v) {
            args.putInt(key("stopwatchPageIndex"), v);
        }
    }
}
